/*
 * Holds one audio device's state as plain mutable fields: whether it is on, its volume level and
 * its device name, each with a getter and setter.
 */
package norvivex.modules.multimedia.data;

public class AudioSet {
	boolean isOn;
	double volumeLevel;
	String deviceName;
	
	public boolean isOn() {
		return isOn;
	}
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}
	public double getVolumeLevel() {
		return volumeLevel;
	}
	public void setVolumeLevel(double volumeLevel) {
		this.volumeLevel = volumeLevel;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

}
