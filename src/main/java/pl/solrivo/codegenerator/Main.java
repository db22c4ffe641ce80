/*
 * Command-line entry point: it reads the -mac and -hash values, prints usage if either is missing,
 * and otherwise logs the generated code. Invalid values make generateCode throw
 * IllegalArgumentException, which ends the run.
 */
package pl.solrivo.codegenerator;

import org.apache.log4j.Logger;

public class Main {
	
	private static Logger log = Logger.getLogger(Main.class);

	public static void main(String[] args) {
		GCActivationCodeGenerator generator = new GCActivationCodeGenerator();
		String mac = getArgsValue(args, "-mac");
		String hash = getArgsValue(args, "-hash");
		if (mac == null || hash == null) {
			printUsage();
		} else {
			String code = generator.generateCode(mac, hash);
			log.info("Generated code: " + code);
		}

	}


	/**
	 * Takes the token after the first occurrence of the flag; returns null if the flag is absent
	 * or is the last argument.
	 */
	private static String getArgsValue(String[] args, String arg) {
		int argIndex = getIndex(args, arg);
		if (argIndex > -1 && argIndex+1 < args.length) {
			return args[argIndex+1];
		}
		return null;
	}


	private static int getIndex(String[] args, String content) {
		for (int i=0; i<args.length; i++) {
			if (args[i].equals(content)) {
				return i;
			}
		}
		return -1;
	}


	private static void printUsage() {
		System.out.println("Incorrect call!. Try java -jar CodeGenerator.jar -mac <mac> -hash <hash>");
	}

}
