/*
 * Parses a device's header strings and a dollar-delimited status record into public fields.
 * parseHeader reduces the name, serial number and extra text to ASCII letters and digits.
 * parseRecord fills the numeric, boolean and type fields by position. Both report failure through
 * a ParseResult instead of throwing, and fields assigned before a failure keep their new values.
 */
package org.belnelio.ppl_bletest;

public class CameraRecord {
	public String name = "";
	public String displayName = "";
	public String serialNumber = "";
	public String extraInfo = "";
	public int recordId;
	public int mode;
	public int code;
	public boolean active;
	public int limit;
	public int width;
	public int height;
	public boolean verified;
	public int category;
	public int count;

	public boolean hidden;
	public String label;
	public String roadNumber;
	public int roadNumberCode;
	public int priority;
	public boolean flagged;
	public String notes;
	public int rangeX;
	public int rangeY;
	public boolean checked;
	public String comment;

	public String typeName;
	public int cameraType;

	/**
	 * Keeps digits only, or with numericOnly false also A-Z and a-z; each bound is the character
	 * just outside its range.
	 */
	private static String filterChars(String str, boolean numericOnly) {
		StringBuffer sb;
		sb = new StringBuffer();
		for (char ch : str.toCharArray()) {
			if (numericOnly) {
				if (('/' < ch) && (ch < ':')) {
					sb.append(ch);
				}
			} else {
				if ((('/' < ch) && (ch < ':')) || (('@' < ch)&& (ch < '[')) || (('`' < ch)&& (ch < '{')) ) {
					sb.append(ch);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Also true for an empty string.
	 */
	private static boolean isDigits(String str) {
		for (char ch : str.toCharArray()) {
			if (!(('/' < ch) && (ch < ':'))) {
				return false;
			}
		}
		return true;
	}

	public ParseResult parseRecord(String input) {
		ParseResult pr = new ParseResult();
		String values[];

		try {
			// Fields are taken by position and index 9 is never read. A record with fewer than 22
			// fields throws, which is caught below.
			values = input.split("[$]");
			// Each numeric field drops its first two characters and parses the rest as hex, so
			// ab1F gives 31.
			recordId = Integer.parseInt(values[0].substring(2, values[0]
					.length()).trim(), 16);
			mode = Integer.parseInt(values[1].substring(2, values[1].length())
					.trim(), 16);
			code = Integer.parseInt(values[2].substring(2, values[2].length())
					.trim(), 16);

			// Any field containing true counts as true; everything else is false.
			if (values[3].contains("true")) {
				active = true;
			} else {
				active = false;
			}

			limit = Integer.parseInt(
					values[4].substring(2, values[4].length()).trim(), 16);
			width = Integer.parseInt(
					values[5].substring(2, values[5].length()).trim(), 16);
			height = Integer.parseInt(
					values[6].substring(2, values[6].length()).trim(), 16);

			if (values[7].contains("true")) {
				verified = true;
			} else {
				verified = false;
			}

			category = Integer.parseInt(
					values[8].substring(2, values[8].length()).trim(), 16);
			count = Integer.parseInt(
					values[10].substring(2, values[10].length()).trim(), 16);

			if (values[11].contains("true")) {
				hidden = true;
			} else {
				hidden = false;
			}

			label = values[12];
			// Kept raw here and also parsed as a hex code below.
			roadNumber = values[13];
			roadNumberCode = Integer.parseInt(
					values[13].substring(2, values[13].length()).trim(), 16);
			priority = Integer.parseInt(
					values[14].substring(2, values[14].length()).trim(), 16);

			if (values[15].contains("true")) {
				flagged = true;
			} else {
				flagged = false;
			}

			notes = values[16];
			rangeX = Integer.parseInt(
					values[17].substring(2, values[17].length()).trim(), 16);
			rangeY = Integer.parseInt(
					values[18].substring(2, values[18].length()).trim(), 16);

			if (values[19].contains("true")) {
				checked = true;
			} else {
				checked = false;
			}

			comment = values[20];
			typeName = values[21];

			// Checked in this order and the first match wins; with no match cameraType keeps its
			// previous value.
			if (typeName.contains("ORIGINAL")) {
				cameraType = 0;
			} else if (typeName.contains("COLUMBUS")) {
				cameraType = 1;
			} else if (typeName.contains("DONGLE")) {
				cameraType = 2;
			} else if (typeName.contains("ONLY RD")) {
				cameraType = 3;
			} else if (typeName.contains("8BIT RD")) {
				cameraType = 4;
			} else if (typeName.contains("SIGNITURE")) {
				cameraType = 5;
			}
			pr.hasError = false;
		} catch (Exception ex) {
			pr.hasError = true;
			pr.errorMessage = ex.toString();
		}
		return pr;
	}

	/**
	 * Null arguments throw inside the try and come back as an error result.
	 */
	public ParseResult parseHeader(String header, String sNum, String eInfo) {
		ParseResult pr = new ParseResult();
		try {
			name = header.toUpperCase();
			// Only the first whitespace-separated word of the header survives.
			name = name.split("\\s+")[0];
			// Filter out non-ASCII chars
			name = name.replaceAll("[^\\x00-\\x7F]", ""); 
			
			name = filterChars(name, false);
			name = name.replace(" ", "");
			// Names containing EBT get a fixed display label instead.
			if (name.contains("EBT")) {
				displayName = "4ZERO ELITE";
			} else {
				displayName = name;
			}

			serialNumber = sNum.toUpperCase();
			// Filter out non-ASCII chars
			serialNumber = serialNumber.replaceAll("[^\\x00-\\x7F]", "");
			serialNumber = filterChars(serialNumber, true);
			serialNumber = serialNumber.replace(" ", "");

			// An empty serial also passes this check.
			if (!isDigits(serialNumber)) {
				serialNumber = "0000000000";
			}

			extraInfo = eInfo.replaceAll("[^\\x00-\\x7F]", "");
			// filterChars keeps only ASCII letters and digits, so spaces and non-ASCII characters
			// are removed here.
			extraInfo = filterChars(eInfo, false);
			extraInfo = extraInfo.replace(" ", "");

			pr.errorMessage = "";
			pr.hasError = false;

		} catch (Exception ex) {
			pr.errorMessage = ex.toString();
			pr.hasError = true;
		}
		return pr;
	}
};
