/*
 * Turns text a user enters into a colon-separated MAC address, accepting either a MAC typed
 * directly or an activation code that encodes one. getMacAddress first asks
 * ProductManagementService for the user's activation method, then tries the MAC validator, the
 * activation-code validator, or both. An activation code is accepted only if its decoded form
 * gives a MAC and a hex checksum that regenerate exactly the same code. Spring injects the four
 * collaborators through the setters before any method runs.
 */
package pl.solrivo.restserver.service.impl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.codegenerator.GCActivationCodeGenerator;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.rest.validator.ActivationCodeValidator;
import pl.solrivo.restserver.rest.validator.MacAddressValidator;
import pl.solrivo.restserver.service.ProductManagementService;
import pl.solrivo.restserver.service.ext.InvalidSessionException;

@Component
public class ActivationCodeHandler {

    /** Validator for mac addresses.
     */
    private MacAddressValidator macAddressValidator;

    /** GC activation code validator.
     */
    private ActivationCodeValidator activationCodeValidator;

    /** GC activation code generator
     */
    private GCActivationCodeGenerator activationCodeGenerator;

    private ProductManagementService productManagementService;

    /**
     * Resolved on each call from the user's ACTIVATION_METHOD feature; MAC_OR_CODE lets either
     * form through.
     */
    private enum ActivationMethod {
        MAC,
        CODE,
        MAC_OR_CODE
    }

    @Autowired
    @Required
    public void setMacAddressValidator(MacAddressValidator macAddressValidator) {
        this.macAddressValidator = macAddressValidator;
    }

    @Autowired
    @Required
    public void setActivationCodeValidator(ActivationCodeValidator activationCodeValidator) {
        this.activationCodeValidator = activationCodeValidator;
    }

    @Autowired
    @Required
    public void setActivationCodeGenerator(GCActivationCodeGenerator activationCodeGenerator) {
        this.activationCodeGenerator = activationCodeGenerator;
    }

    @Autowired
    @Required
    public void setProductManagementService(ProductManagementService productManagementService) {
        this.productManagementService = productManagementService;
    }

    /**
     * Null or empty input returns null before the product service is consulted. Under MAC_OR_CODE
     * the MAC branch is tried first, so text valid in both formats is treated as a MAC. Input that
     * fails validation or verification yields null.
     */
    public String getMacAddress(String activationCode) throws InvalidSessionException {
        if (activationCode == null || activationCode.isEmpty()) {
            return null;
        }

        ActivationMethod activationMethod = getActivationMethod();
        // Whitespace-only input passes the empty check above and reaches the validators as an
        // empty string.
        activationCode = activationCode.trim();

        if ((activationMethod == ActivationMethod.MAC || activationMethod == ActivationMethod.MAC_OR_CODE) && isMacAddress(activationCode)) {
            return formatMacAddress(activationCode);
        } else if ((activationMethod == ActivationMethod.CODE || activationMethod == ActivationMethod.MAC_OR_CODE) && isActivationCode(activationCode)) {
            if (verifyActivationCode(activationCode)) {
                // Decoded a second time here, because verifyActivationCode has already decoded the
                // code and confirmed that the result holds a MAC.
                String decodedCode = activationCodeGenerator.decodeCode(activationCode);
                return extractMacFromActivationCode(decodedCode);
            }
        }

        return null;
    }

    public boolean isMacAddress(String text) {
        return macAddressValidator.validate(text);
    }

    public boolean isActivationCode(String text) {
        return activationCodeValidator.validate(text);
    }

    private boolean verifyActivationCode(String activationCode) {
        // Decode code and exctract mac from activation code at first
        String decodedCode = activationCodeGenerator.decodeCode(activationCode);

        if (decodedCode == null) {
            return false;
        }

        // Helper values - from activation code
        String mac = extractMacFromActivationCode(decodedCode);
        Integer checksum = getChecksum(decodedCode);

        // If we can exctract mac and checkum from activation code
        // we can try to regenerate code.
        if (mac == null || checksum == null) {
            return false;
        }

        // Example: if decoding gives "AABBCCDDEEFF1F", the MAC is AA:BB:CC:DD:EE:FF and "1F" gives
        // checksum 31. The code passes only if generateCode with that formatted MAC and "31"
        // returns the original text exactly.
        if (!activationCode.equals(activationCodeGenerator.generateCode(mac, checksum.toString()))) {
            return false;
        }
        return true;
    }

    private String extractMacFromActivationCode(String code) {
        // The first 12 characters of the decoded text are the MAC digits, so shorter text yields
        // null.
        if (code == null || code.trim().length() < 12) {
            return null;
        }
        return formatMacAddress(code.substring(0, 12));
    }

    private String extractCheckSumFromActivationCode(String decodedCode) {
        if (decodedCode == null || decodedCode.trim().length() < 14) {
            return null;
        }
        // Characters 12 and 13 hold the two-digit checksum.
        return decodedCode.substring(12, 14);
    }

    /**
     * Method to format Mac Address.
     * 1. 000000000000 becomes 00:00:00:00:00:00
     * 2. 00:00:00:00:00:00 is kept
     * 3. 00-00-00-00-00-00 exchanges '-' to ':'
     * Letters are upper-cased; returns null if the address has not 12 digits.
     */
    String formatMacAddress(String mac) {
        if (mac == null) {
            return null;
        }

        // Remove '-' and ':'
        mac = mac.replaceAll("[:-]", "");

        // Separators are stripped wherever they occur, so mixed forms such as "AA-BB:CCDDEEFF"
        // also pass. The length test does not check that the digits are hex.
        if (mac.length() != 12) {
            return null;
        }

        StringBuilder formattedMac = new StringBuilder();

        formattedMac.append(mac.substring(0,2)).append(":");
        formattedMac.append(mac.substring(2,4)).append(":");
        formattedMac.append(mac.substring(4,6)).append(":");
        formattedMac.append(mac.substring(6,8)).append(":");
        formattedMac.append(mac.substring(8,10)).append(":");
        formattedMac.append(mac.substring(10,12));


        return formattedMac.toString().toUpperCase();
    }

    private Integer getChecksum(String decodedCode) {
        String checksum = extractCheckSumFromActivationCode(decodedCode);
        if (checksum == null) {
            return null;
        }
        // Non-hex characters make Integer.parseInt throw NumberFormatException, which reaches the
        // caller.
        return Integer.parseInt(checksum, 16);  // 16 -- Hexadecimal
    }

    private ActivationMethod getActivationMethod() throws InvalidSessionException {
        String activationMethod = productManagementService.getUserFeatureValue(UserFeatureCode.ACTIVATION_METHOD);

        // A missing feature value, or any text other than "MAC" or "CODE" (compared trimmed and
        // ignoring case), falls back to MAC_OR_CODE.
        if (activationMethod == null) {
            return ActivationMethod.MAC_OR_CODE;
        }
        if (activationMethod.trim().equalsIgnoreCase("MAC")) {
            return ActivationMethod.MAC;
        } else if (activationMethod.trim().equalsIgnoreCase("CODE")) {
            return ActivationMethod.CODE;
        } else {
            return ActivationMethod.MAC_OR_CODE;
        }
    }

    /**
     * The checksum is read as hex from characters 12 and 13 of the given text. It is then passed
     * in decimal form, together with that same text, to the generator.
     */
    public String getActivationCode(String mac) {
        return activationCodeGenerator.generateCode(mac, getChecksum(mac).toString());
    }
}
