/*
 * Pairs an encryption scheme with a cipher algorithm, each an enum with one constant, so a value
 * with both fields set is always WPA2 with AES_CCMP. The no-argument constructor leaves both
 * fields null, and equality and hashing compare the two fields.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import java.util.Objects;

public class EncryptionMode implements IsSerializable {

	private static final long serialVersionUID = 1L;

	public enum Encryption implements IsSerializable {
		WPA2
	}

	public enum Algorithm implements IsSerializable {
		AES_CCMP
	}

	private Encryption encryption;
	private Algorithm algorithm;

	public EncryptionMode() {
	}

	public EncryptionMode(Encryption encryption, Algorithm algorithm) {
		this.encryption = encryption;
		this.algorithm = algorithm;
	}

	public Encryption getEncryption() {
		return encryption;
	}

	public void setEncryption(Encryption encryption) {
		this.encryption = encryption;
	}

	public Algorithm getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public int hashCode() {
		// Objects.hash computes 31*(31+h(encryption))+h(algorithm). With both fields null that is
		// 31*31 = 961. Enum hashes are identity-based, so a set value can hash differently from
		// one JVM run to the next.
		return Objects.hash(encryption, algorithm);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		EncryptionMode other = (EncryptionMode) obj;
		return Objects.equals(encryption, other.encryption)
				&& Objects.equals(algorithm, other.algorithm);
	}
}
