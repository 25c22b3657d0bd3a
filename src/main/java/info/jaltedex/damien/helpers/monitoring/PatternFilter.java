/*
 * Tests host names, service names or status messages against one pattern by equality, substring,
 * prefix, suffix or regular expression, optionally ignoring case. Filters persist as the text
 * "type:flags:base64pattern", which the string constructor parses and toString writes back. The
 * flag bits choose the case handling and which of the three targets the filter applies to.
 * matchHost, matchService and matchMessage return false for targets the filter is not set for, and
 * otherwise defer to matchString.
 */
package info.jaltedex.damien.helpers.monitoring;

import net.iharder.Base64;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternFilter {
	public static final byte TYPE_REGEXP = 0;
	public static final byte TYPE_EQUALS = 1;
	public static final byte TYPE_CONTAINS = 2;
	public static final byte TYPE_STARTSWITH = 3;
	public static final byte TYPE_ENDSWITH = 4;
	/**
	 * Flag bits combine by OR: flags 3 means case-insensitive for hosts, and 12 means services and
	 * messages.
	 */
	public static final short FLAG_INSENSITIVE = (short) (1 << 0);
	public static final short FLAG_FOR_HOST = (short) (1 << 1);
	public static final short FLAG_FOR_SERVICE = (short) (1 << 2);
	public static final short FLAG_FOR_MESSAGE = (short) (1 << 3);
	
	public boolean forHost = false;
	public boolean forService = false;
	public boolean forMessage = false;
	public boolean caseInsensitive = false;

	private Pattern rePattern = null;
	private Matcher reMatcher = null;
	
	public byte type = -1;
	public String pattern = "";
	public String originalPattern = "";

	public PatternFilter() {	}
	public PatternFilter(String initializationString) throws IllegalArgumentException {
		// The limit of -1 keeps trailing empty fields, so "1:2:" still yields three parts with an
		// empty pattern; Base64 text has no ':', so the encoded pattern never adds parts.
		String[] params = initializationString.split(":",-1);
		if(params.length!=3) {
			throw new IllegalArgumentException("Invalid initialization string");
		}
		try {
			type = Byte.parseByte(params[0]);
		}catch (NumberFormatException e) {
			// Can't be parsed into a byte
			throw new IllegalArgumentException("Invalid initialization string, unparsable type", e);
		}
		try {
			int flags = Integer.parseInt(params[1]);
			caseInsensitive = (flags & FLAG_INSENSITIVE) != 0;
			forHost = (flags & FLAG_FOR_HOST) != 0;
			forService = (flags & FLAG_FOR_SERVICE) != 0;
			forMessage = (flags & FLAG_FOR_MESSAGE) != 0;
		}catch (NumberFormatException e) {
			// Can't be parsed into an int
			throw new IllegalArgumentException("Invalid initialization string, unparsable flags", e);
		}
		
		try {
			// Decoded bytes become a string in the platform default charset, the same charset
			// getBytes uses in toString.
			originalPattern = new String(Base64.decode(params[2]));
			if(caseInsensitive) {
				// When case-insensitive, the pattern is lower-cased once here and each input is
				// lower-cased in matchString. A regexp is compiled from the original pattern with
				// the case-insensitive flag instead, so escapes such as \D keep their meaning.
				pattern = originalPattern.toLowerCase();
			}else{
				pattern = originalPattern;
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Undecodable pattern", e);
		}
		// A regexp is compiled here so an invalid one is rejected while loading rather than at the
		// first match.
		if(type == TYPE_REGEXP) {
			try{	
				rePattern = Pattern.compile(originalPattern, regexpFlags());
			} catch (PatternSyntaxException e) {
				throw new IllegalArgumentException("Invalid initialization string, invalid syntax in regexp", e);
			}
		}
	}
	
	private int regexpFlags() {
		return caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0;
	}

	/**
	 * Uses the current caseInsensitive value, so set that flag first. A compiled regexp is
	 * dropped, and compiled again from the new pattern at the next match.
	 */
	public void setPattern(String pattern){
		rePattern = null;
		reMatcher = null;
		originalPattern = pattern;
		if(caseInsensitive) {
			this.pattern = originalPattern.toLowerCase();
		}else{
			this.pattern = originalPattern;
		}
	}
	
	public boolean matchHost(Host host){
		if(!this.forHost) return false;
		return matchString(host.hostname);
	}
	
	public boolean matchService(Service service){
		if(!this.forService) return false;
		return matchString(service.servicename);
	}
	
	public boolean matchMessage(Service service){
		if(!this.forMessage) return false;
		return matchString(service.message);
	}
	
	/**
	 * Returns null for a null input or for a type outside the five constants; regexp matching uses
	 * find, so an unanchored pattern may match anywhere in the input.
	 */
	public Boolean matchString(String toMatch){
		if(toMatch == null) return null;
		if(caseInsensitive) {
			toMatch = toMatch.toLowerCase();
		}
		switch(this.type){
		case TYPE_EQUALS:
			return toMatch.equals(pattern);
		case TYPE_CONTAINS:
			return toMatch.contains(pattern);
		case TYPE_STARTSWITH:
			return toMatch.startsWith(pattern);
		case TYPE_ENDSWITH:
			return toMatch.endsWith(pattern);
		case TYPE_REGEXP:
			if(rePattern == null){
				try{	
					rePattern = Pattern.compile(originalPattern, regexpFlags());
				} catch (PatternSyntaxException e) {
					throw new IllegalArgumentException("Invalid initialization string, invalid syntax in regexp", e);
				}
			}
			// The Matcher is kept and reset for each input, so one filter instance holds matcher
			// state between calls.
			if(reMatcher == null) reMatcher = rePattern.matcher(toMatch);
			else reMatcher.reset(toMatch);
			return reMatcher.find();
			
		}
		return null;
	}
	@Override
	public String toString() {
		// For example, a case-insensitive service filter of type 2 writes its flags as 1|4 = 5,
		// giving "2:5:" followed by the Base64 pattern.
		return String.format("%d:%d:%s",
			this.type,
			((this.caseInsensitive ? FLAG_INSENSITIVE : 0) | (this.forHost ? FLAG_FOR_HOST : 0) | (this.forService ? FLAG_FOR_SERVICE : 0)| (this.forMessage ? FLAG_FOR_MESSAGE : 0)),
			Base64.encodeBytes(this.originalPattern.getBytes())
		);
	}

	/**
	 * Names the targets in host, service, message order; with the host and message flags set it
	 * returns "hosts and messages".
	 */
	public String getApplyedOnString() {
		String[] lines = new String[3];
		int count = 0;
		if(this.forHost) lines[count++] = "hosts";
		if(this.forService) lines[count++] = "services";
		if(this.forMessage) lines[count++] = "messages";
		
		switch(count){
		case 0:
			return "nothing";
		case 1:
			return lines[0];
		case 2:
			return lines[0] + " and " + lines[1];
		case 3:
			return lines[0] + ", " + lines[1] + " and " + lines[2];
		default:
			return null;
		}
	}
}
