/*
 * Holds the names of the default and alternative audio devices, plus a map from output sound type
 * to lists of AudioSet devices, all as mutable fields with getters and setters. The map starts
 * empty in the constructor. The default input and webcam getters turn an unset null into an empty
 * string, while the other name getters return null when unset.
 */
package norvivex.modules.multimedia.data;

import java.util.HashMap;
import java.util.List;

public class AudioSettings {
	String defaultOutput;
	String defaultInput;
	String defaultWebCam;
	String alternativeOutput;
	String alternativeInput;

	 	
	public String getAlternativeOutput() {
		return alternativeOutput;
	}

	public void setAlternativeOutput(String alternativeOutput) {
		this.alternativeOutput = alternativeOutput;
	}

	public String getAlternativeInput() {
		return alternativeInput;
	}

	public void setAlternativeInput(String alternativeInput) {
		this.alternativeInput = alternativeInput;
	}

	public String getDefaultOutput() {
		return this.defaultOutput;
	}

	public void setDefaultOutput(String defaultOutput) {
		this.defaultOutput = defaultOutput;
	}

	public String getDefaultInput() {
		return this.defaultInput!=null? this.defaultInput: "";
	}

	public void setDefaultInput(String defaultInput) {
		this.defaultInput = defaultInput;
	}

	public String getDefaultWebCam() {
		return this.defaultWebCam!=null? this.defaultWebCam: "";
	}

	public void setDefaultWebCam(String defaultWebCam) {
		this.defaultWebCam = defaultWebCam;
	}
	

	/**
	 * Returns the live field, not a copy, so a caller's changes to the map show up in these
	 * settings.
	 */
	public HashMap<OutputSoundType, List<AudioSet>> getDevicesListOfType() {
		return devicesListOfType;
	}

	/**
	 * Replaces the whole map; passing null discards the empty map the constructor created.
	 */
	public void setDevicesListOfType(HashMap<OutputSoundType, List<AudioSet>> devicesListOfType) {
		this.devicesListOfType = devicesListOfType;
	}

	HashMap<OutputSoundType, List<AudioSet>> devicesListOfType;
	
	public 	AudioSettings() {
		devicesListOfType = new HashMap<>();
	}
	
}
