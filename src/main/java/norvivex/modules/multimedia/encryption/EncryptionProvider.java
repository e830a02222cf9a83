package norvivex.modules.multimedia.encryption;

import java.util.List;

import norvivex.modules.multimedia.data.stream.PacketDataStream;

/**
 * Decrypts recorded packets for PlayTimeOrientedThread. The library's caller hands it in through
 * AudioEngine.setEncryptionProvider.
 */
public interface EncryptionProvider {

    /**
     * The decrypted packet, or null when none of the keys opens it.
     */
    PacketDataStream decrypt(PacketDataStream packet, boolean substituteFiller, List<String> keys);

    /**
     * The decrypted packet, a filler to play in its place, or null.
     */
    PacketDataStream decryptOrSubstituteFiller(PacketDataStream packet, List<String> keys);
}
