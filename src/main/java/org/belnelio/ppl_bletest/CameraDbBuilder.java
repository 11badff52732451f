/*
 * Turns comma-separated camera lines into a binary database and builds a request URL for the
 * selected regions. Each EncodedCamera unmasks its fields with a per-line key and converts the
 * position to decimal degrees. It then packs everything into a 10-byte record. buildDatabase sorts
 * the records north first and writes them after a masked 4-byte count, in a buffer padded to
 * 1024-byte blocks. buildUrl reads regionSelected, which callers set by index into regionNames,
 * and stampDate records the build day after a successful build.
 */
package org.belnelio.ppl_bletest;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CameraDbBuilder {

	public static class EncodedCamera implements Comparable {
		/**
		 * Ordinals are used directly as indexes into the split line, so the constant order must
		 * match the column order of the input.
		 */
		public enum Column {
		    LatCompass,
		    LatDegree,
		    LatMin,
		    LatSec,
			LonCompass,
		    LonDegree,
		    LonMin,
		    LonSec,
			CamDirection,
			LocationType,
			Specs,
			SpeedLimit,
			SpeedUnit,
			RoadName,
			DbFormatNum
		}

		/**
		 * Ten bytes: two packed big-endian words, then two 0xFF bytes.
		 */
		public byte[] encoded;
		public String[] fields;
		public double decimalDegrees = 0.0;
		public double signedLatitude = 0.0;
		public double signedLongitude = 0.0;
		public int latNegative = 0;
		public int lonNegative = 0;
		public int speedLimit = 0;
		public int speedUnitFlag = 0;
		public int locationType = 0;
		public int camDirection = 0;

		public EncodedCamera() {
			this.encoded = new byte[10];
		}

		public static double toDecimalDegrees(int deg, int min, double sec) {
			// Integer minutes are cast first so the division keeps fractions: 51, 30, 36 gives 51
			// + 0.5 + 0.01 = 51.51.
			return (deg + ((double) min) / 60 + sec / 3600);
		}
		public static int encodeCoordinate(double value) {
			// Scales to ten-thousandths of a degree, truncating; the small offset lifts values
			// stored just below a step. For example, 51.51 gives (int) 51510010 / 100 = 515100.
			return (int)((value + 0.00001) * 1000000)/100;
		}
		private void readFields(String[] line) {
			double rSec = Double.parseDouble(line[Column.LatSec.ordinal()]);
			// Key for the whole line: every other numeric field holds (255 - common) minus its
			// value. For LatSec 150.25, common is 50 and the key 205, so a LatDegree of 154
			// decodes to 51.
			int common = (int) rSec - 100;
			if ((255 - common)
					- Integer.parseInt(line[Column.LatCompass.ordinal()]) == 78)
				latNegative = 0;
			else
				latNegative = 1;
			int rDeg;
			// 0xFF stands for zero in the degree, minute and speed fields.
			if (Integer.parseInt(line[Column.LatDegree.ordinal()]) == 0xFF)
				rDeg = 0;
			else
				rDeg = (255 - common)
						- Integer.parseInt(line[Column.LatDegree.ordinal()]);
			int rMin;
			if (Integer.parseInt(line[Column.LatMin.ordinal()]) == 0xFF)
				rMin = 0;
			else
				rMin = (255 - common)
						- Integer.parseInt(line[Column.LatMin.ordinal()]);
			// Latitude seconds carry a 100 offset and two decimals; integer division drops the
			// fraction: 150.25 gives (15025 - 10000) / 100 = 50.
			rSec = (((int) (rSec * 100) - 10000)/100);
			decimalDegrees = toDecimalDegrees(rDeg, rMin, rSec);
			if(latNegative == 1) {
				signedLatitude = decimalDegrees * -1;
			} else {
				signedLatitude = decimalDegrees;
			}
			if (255 - common
					- Integer.parseInt(line[Column.LonCompass.ordinal()]) == 69)
				lonNegative = 0;
			else
				lonNegative = 1;
			if (Integer.parseInt(line[Column.LonDegree.ordinal()]) == 0xFF)
				rDeg = 0;
			else
				rDeg = (255 - common)
						- Integer.parseInt(line[Column.LonDegree.ordinal()]);
			if (Integer.parseInt(line[Column.LonMin.ordinal()]) == 0xFF)
				rMin = 0;
			else
				rMin = (255 - common)
						- Integer.parseInt(line[Column.LonMin.ordinal()]);
			rSec = (255 - common)
					- (int) Double.parseDouble(line[Column.LonSec.ordinal()]);
			// Longitude is kept as a magnitude; its sign lives only in lonNegative.
			signedLongitude = toDecimalDegrees(rDeg, rMin, rSec);
			// Location type
			locationType = (255 - common)
					- Integer.parseInt(line[Column.LocationType.ordinal()]);
			this.camDirection = (255 - common)
					- Integer.parseInt(line[Column.CamDirection.ordinal()]);
			// Speed limit
			if(Integer.parseInt(line[Column.SpeedLimit.ordinal()]) == 0xFF)
				speedLimit = 0;
			else speedLimit = (255 - common)
							- Integer.parseInt(line[Column.SpeedLimit.ordinal()]);
			if(((255 - common) - Integer.parseInt(line[Column.SpeedUnit.ordinal()])) == 1)
				speedUnitFlag = 0;
			else
				speedUnitFlag = 1;
		}

		/**
		 * A higher latitude orders first, so sorting gives north-to-south order.
		 */
		public int compareByLatitude(EncodedCamera other) {
			if (this.signedLatitude > other.signedLatitude) {
				return -1;

			} else
				if (this.signedLatitude < other.signedLatitude) {
				return 1;
			}
			return 0;
		}

		public void encode() {
			int b0, b1, b2, b3, b4, b5, b6, b7, b8, b9 = 0;
			int configWord0, configWord1;
			// Word 0 holds the location type from bit 27 up, the latitude magnitude from bit 5 and
			// the top longitude bits in bits 0-4. Word 1 holds the low longitude bits from bit 15,
			// the sign flags in bits 14 and 13, the direction from bit 9, the unit in bit 8 and
			// the speed tens in bits 4-7. For example, speed 70 stores 7.
			configWord0 = 0;
			configWord1 = 0;

			// Set flags
			configWord1 = configWord1 | (latNegative << 14);
			configWord1 = configWord1 | (lonNegative << 13);

			// Set locationType
			configWord0 = configWord0 | (locationType << 27);
			// Set Camera direction
			configWord1 = configWord1 | (camDirection << 9);
			// Set speed unit
			configWord1 = configWord1 | (speedUnitFlag << 8);
			// Set speed that was divided by 10 to get under 16
			configWord1 = configWord1 | (speedLimit / 10 << 4);

			// Encode latitude in 23 bits here
			configWord0 = configWord0 | ((encodeCoordinate(decimalDegrees)&0x7FFFFF)<<5);
			// Upper longitude bits go in word 0, the low 17 bits in word 1
			configWord0 = configWord0 | ((encodeCoordinate(signedLongitude)>>17)&0x1F);
			// Shifting left by 15 keeps only the low 17 longitude bits; higher ones fall off the
			// top of the word.
			configWord1 = configWord1 | (encodeCoordinate(signedLongitude) << 15);

			// The shift is arithmetic and may sign-extend, but the byte casts below keep only the
			// low eight bits.
			b0 = (configWord0 & 0xFF000000) >> 24;
			b1 = (configWord0 & 0x00FF0000) >> 16;
			b2 = (configWord0 & 0x0000FF00) >> 8;
			b3 = (configWord0 & 0x000000FF);
			b4 = (configWord1 & 0xFF000000) >> 24;
			b5 = (configWord1 & 0x00FF0000) >> 16;
			b6 = (configWord1 & 0x0000FF00) >> 8;
			b7 = (configWord1 & 0x000000FF);
			b8 = 0xff;
			b9 = 0xff;

			this.encoded[0] = (byte) b0;
			this.encoded[1] = (byte) b1;
			this.encoded[2] = (byte) b2;
			this.encoded[3] = (byte) b3;
			this.encoded[4] = (byte) b4;
			this.encoded[5] = (byte) b5;
			this.encoded[6] = (byte) b6;
			this.encoded[7] = (byte) b7;
			this.encoded[8] = (byte) b8;
			this.encoded[9] = (byte) b9;

		}

		public void parseLine(String line) {
			// Split on every comma, so a field containing a comma shifts all later columns.
			fields = line.split(",");
			this.readFields(fields);
			this.encode();
		}

		@Override
		public int compareTo(Object arg) {
			// Comparing with anything other than an EncodedCamera throws ClassCastException.
			EncodedCamera candidate = (EncodedCamera) arg;
			return this.compareByLatitude(candidate);
		}
	}

	public byte[] data;
	/**
	 * regionSelected is parallel to this array and buildUrl turns its indexes into request codes.
	 */
	public String[] regionNames = { "UK Cameras, Eire", "Spain,Portugal, Italy",
			"Holland, Belgium, Luxembourg",
			"Germany,Austria,Switzerland,Poland.Czech Republic",
			"Finland, Denmark,Sweden, Norway",
			"South Africa, Middle East", "USA, Canada",
			"Eastern Europe", "France" };
	public boolean[] regionSelected;
	public String[] inputRecords;
	public String url;
	public int dateStamp;
	public int count;

	public CameraDbBuilder() {
		regionSelected = new boolean[regionNames.length];
	}

	private static String reverse(String source) {
		return new StringBuffer(source).reverse().toString();
	}

	/**
	 * Returns lowercase hex left-padded with zeros to 32 characters, or null if MD5 is
	 * unavailable.
	 */
	private static String md5Hex(final String message) {
		MessageDigest md = null;
		String digest = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(message.getBytes(), 0, message.length());
			digest = new BigInteger(1, md.digest()).toString(16);
			while (digest.length() < 32) {
				digest = "0" + digest;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			digest = null;
		}
		return digest;
	}

	public ParseResult buildDatabase(String[] input) {
		this.inputRecords = input;
		this.count = input.length;
		ParseResult ret = new ParseResult();
		EncodedCamera[] cams;
		int dataSize;

		cams = new EncodedCamera[this.count];

		try {
			// A bad line aborts the whole build before data is replaced; the exception is caught
			// below and returned in the result.
			for (int i = 0; i < count; i++) {
				cams[i] = new EncodedCamera();
				cams[i].parseLine(inputRecords[i]);
			}
			//sort the cameras according to latitude
			Arrays.sort(cams);
			//Allocate the db padded to whole 1024-byte blocks;
			//the records follow the 4-byte count header
			if ((dataSize = this.count * 10 + 4) % 1024 != 0) {
				// Rounds up to the next 1024 multiple: 200 cameras need 2004 bytes, padded to
				// 2048. Empty input still yields one 1024-byte block.
				dataSize = dataSize + (1024 - dataSize % 1024);
			}

			this.data = new byte[dataSize];
			// Bytes past the last record stay 0xA7.
			Arrays.fill(this.data, (byte)0xa7);
			// Big-endian count with each byte XORed with 0x39; 200 cameras give 39 39 39 F1.
			data[0]=(byte) (((count & 0xff000000)>>24) ^ 0x39);
			data[1]=(byte) (((count & 0x00ff0000)>>16) ^ 0x39);
			data[2]=(byte) (((count & 0x0000ff00)>>8) ^ 0x39);
			data[3]=(byte) ((count & 0x000000ff) ^ 0x39);
			int ix = 4;
			for (int i = 0; i < this.count; i++) {
				for (int j = 0; j < 10; j++) {
					this.data[ix] = cams[i].encoded[j];
					ix++;
				}
			}
			// Reached only when every line parsed.
			this.stampDate();
			ret.hasError = false;
		} catch (Exception e) {
			ret.errorMessage = e.toString();
			ret.hasError = true;
		}
		return ret;
	}

	public void clearSelections() {
		Arrays.fill(regionSelected, false);
	}

	public void buildUrl(String serial) {
        String flags;
        String hashInput;
		StringBuilder sb = new StringBuilder();
		sb.append("http://www.camera-service.example/4ZeroCheck.cfm?s=");
		sb.append(serial);
		sb.append("&z=");//add md5 qualifying parameter

		// The hash covers the serial, the serial reversed and a fixed suffix.
		hashInput = serial + CameraDbBuilder.reverse(serial);
		hashInput += "URL_SALT_PLACEHOLDER";
		sb.append(CameraDbBuilder.md5Hex(hashInput));
		sb.append("&vh=0&c=");
		flags = "";
        // Selected indexes become a comma list: regions 0, 2 and 6 send 0,3,7.
        for (int n=0; n<regionSelected.length; n++) {
            if (regionSelected[n]) {
                if (n==0) flags+=String.valueOf(n)+","; // region 0 keeps its index, the others shift by one
                else flags+=String.valueOf(n+1)+",";
            }
        }
		// Drops the trailing comma; at least one region must be selected, or substring(0, -1)
		// throws.
		sb.append(flags.substring(0, flags.length() - 1));
		this.url = sb.toString();
	}

	public void stampDate() {
		Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String date = sdf.format(d);
		// An eight-digit yyyyMMdd integer, so later days compare greater.
		dateStamp = Integer.parseInt(date.replace("-", "")); 
	}
}
