/*
 * Derives a short code from a callsign and an organisation code. generateCode() hashes each
 * trimmed input, joins the two hashes as decimal text, rotates it, scrambles it with a seed taken
 * from the hash sum and turns the result into text with encode(), which cuts its input into groups
 * of three characters that encodeChunk() maps to 6-bit symbols.
 */
package com.alravio.efis;

public class StringEncoder {

    public static String encodeChunk(String chunk) {
    	// Symbol table: indices 0–25 are 'A'–'Z', 26–51 'a'–'z', 52–61 '0'–'9', then '+' and '-'.
    	char map[] = new char[64];
    	for (int i = 0; i < 26; i++) {
    		map[i] = (char) (65 + i);
    	}
    	for (int i = 0; i < 26; i++) {
    		map[i + 26] = (char) (97 + i);
    	}
    	for (int i = 0; i < 10; i++) {
    		map[i + 52] = (char) (48 + i);
    	}
    	map[62] = '+';
    	map[63] = '-';
    	
    	String out = "";
    	long bufint;
    	
    	// Characters are packed low byte first and read out six bits at a time from the bottom;
    	// the chunk "A" (65) gives symbols 1 and 1, i.e. "BB". Lengths other than 1 to 3 return
    	// "".
    	switch (chunk.length()) {
    	case 3:
    		bufint = (long) chunk.charAt(0) + (((long) chunk.charAt(1)) * 0x100) + (((long) chunk.charAt(2)) * 0x10000);
    		out = String.format("%c%c%c%c", 
    			map[(int) ((bufint) % 64)],
    			map[(int) ((bufint >> 6) % 64)],
    			map[(int) ((bufint >> 12) % 64)],
    			map[(int) ((bufint >> 18) % 64)]
   		);
    		break;
    	case 2:
    		bufint = (long) chunk.charAt(0) + (((long) chunk.charAt(1)) * 0x100);
    		out = String.format("%c%c%c", 
    			map[(int) ((bufint) % 64)],
    			map[(int) ((bufint >> 6) % 64)],
    			map[(int) ((bufint >> 12) % 64)]
   		);
    		break;
    	case 1:
    		bufint = (long) chunk.charAt(0);
    		out = String.format("%c%c", 
    			map[(int) ((bufint) % 64)],
    			map[(int) ((bufint >> 6) % 64)]
   		);
    		break;
    	}
    	
    	return out;
    }
    
    public static String scramble(String src, int seed) {
    	long seedlong = seed;
    	String key = "";
		byte srcbuf[] = src.getBytes();
    	// Each character is XORed with bits 8–15 of the seed, and the next seed is computed from
    	// that output character and the current low 16 bits.
    	for (int i = 0; i < src.length(); i++) {
    		long low = seedlong % 0x10000;
    		char keychar;
    		keychar = (char) ((char) srcbuf[i] ^ (char) (int) (low >> 8));
    		key += keychar;
    		seedlong = 0x58BF + (keychar + low) * 0xCE6D;
    	}
    	return key;
    }
    
    public static String generateCode(String callsign, String orgcode) {
    	long callhash = StringEncoder.hash(callsign.trim());
    	long orghash = StringEncoder.hash(orgcode.trim());
		String hashBuffer = String.format("%d%d", callhash, orghash);
		long sign = callhash + orghash;
		
		// Rotate the hashbuffer n times, where n is sign % 26
		long i;
		// Moves the first character to the end sign % 26 times; with n = 2, "12345" becomes
		// "34512".
		for (i = 1; i <= (sign % 26); i++) {
			char c;
			c = hashBuffer.charAt(0);
			hashBuffer = hashBuffer.substring(1);
			hashBuffer += c;
		}
		
		// Scramble the hashbuffer with sign as seed
		String scarray;
		scarray = scramble(hashBuffer, (int) sign); 
		
		String resultCode = encode(scarray);
		return resultCode;
    }
    
    public static String encode(String in) {
    	String out = "";

    	int offset;
    	
    	// With both inputs blank the hashes are 0, the buffer is "00", and this check makes
    	// generateCode() return "".
    	if (in.length() < 3) return "";

    	// A final partial group of 1 or 2 characters becomes 2 or 3 symbols, so 4 input characters
    	// give 6.
    	for (offset = 0; offset < in.length(); offset += 3) {
    		int size = offset + 3;
    		if (size > in.length()) size = in.length();
    		out += StringEncoder.encodeChunk(in.substring(offset, size));
    	}

    	return out;
    }
    
    public static long hash(String in) {
    	long hash = 0, x;
    	
    	for (int i = 0; i < in.length(); i++) {
			// Shifts in each character four bits at a time; when bits 28–31 get set they are XORed
			// down into bits 4–7 and then cleared. "AB" gives 65*16 + 66 = 1106.
			hash = (hash << 4) + (long)in.charAt(i);
			if ((x = hash & 0xF0000000L) != 0L) {
				hash ^= (x >> 24);
			}
			hash &= ~x;
		}
		return (hash);
    }
	
}
