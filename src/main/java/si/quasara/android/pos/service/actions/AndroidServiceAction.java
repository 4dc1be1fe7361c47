/*
 * Base for service actions that read a text payload whose first line is a csv root element with
 * optional quoted attributes. getRootElement reads that line and strips the XML declaration, the
 * SOAP namespace and carriage returns, parseAttributes turns it into a map, and skipLines moves
 * the reader past further lines.
 */
package si.quasara.android.pos.service.actions;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public abstract class AndroidServiceAction {
	public abstract void execute() throws IOException;

	/**
	 * Stops right after the numLines-th newline, or at end of stream if fewer newlines remain.
	 */
	protected void skipLines(Reader reader, int numLines) throws IOException {
		int i = 0;
		int x;
		while ((x = reader.read()) != -1) {
			if (x == '\n') {
				i++;
			}
			if (i == numLines) {
				break;
			}
		}
	}

	/**
	 * Empty text or "null" in any letter case gives null; other non-numeric text makes parseInt
	 * throw NumberFormatException.
	 */
	protected static Integer getInteger(String value) {
		if (value.isEmpty() || value.equalsIgnoreCase("null")) {
			return null;
		}

		return Integer.parseInt(value);
	}

	protected static BigDecimal getBigDecimal(String value) {
		if (value.isEmpty() || value.equalsIgnoreCase("null")) {
			return null;
		}

		return new BigDecimal(value);
	}

	/**
	 * Expects key="value" pairs split by single spaces. For example, <csv name="A_B"> gives name
	 * mapped to "A B".
	 */
	protected Map<String, String> parseAttributes(String rootElement) {
		Map<String, String> attributes = new HashMap<String, String>();
		if (hasAttributes(rootElement)) {
			// strip the leading "<csv " and the trailing ">"
			String attString = rootElement.substring(5, rootElement.length() - 1);
			String[] attPairs = attString.split(" ");
			for (String pair : attPairs) {
				String[] keyValue = pair.split("=");
				// drop the surrounding quotes of the value
				String value = keyValue[1].substring(1, keyValue[1].length() - 1);
				value = value.replaceAll("_", " ").replaceAll("&amp;", "&").replaceAll("%NEWLINE%", "\n");
				attributes.put(keyValue[0], value);
			}
		}
		return attributes;
	}

	protected boolean hasAttributes(String rootElement) {
		return !rootElement.equals("<csv>");
	}

	/**
	 * Consumes the newline itself, so the reader is left at the start of the next line.
	 */
	protected String getRootElement(StringReader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		int x;
		while ((x = reader.read()) != -1) {
			if (x == '\n') {
				break;
			}
			sb.append((char) x);
		}

		return sb.toString()
				.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "")
				.replace(" xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"", "")
				.replace("\r", "");
	}

}
