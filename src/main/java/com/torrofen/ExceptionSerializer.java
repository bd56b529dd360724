/*
 * Builds a crash report as brace-delimited text: app and device fields, then an array with the
 * throwable and each cause in its chain. serializeError is the entry point. serializeRecurcive
 * walks the cause chain, serialize writes one throwable and serializeExceptionLine writes one
 * stack frame. The message and info values pass through escape.
 */
package com.torrofen;

import android.os.Build;

public class ExceptionSerializer {

	private static void escape(String in, StringBuilder source) {
		// A null or empty string appends nothing, so a null message yields an empty quoted value.
		if (in == null || in.length() == 0) {
			return;
		}

		int maxi = in.length();
		for (int i = 0; i < maxi; i++) {
			char ch = in.charAt(i);
			// Quotes and backslashes get a leading backslash; backspace, tab, newline and carriage
			// return become two-character escapes, so a"b followed by a newline becomes a\"b\n.
			switch (ch) {
			case '"':
			case '\\':
				source.append('\\');
				source.append(ch);
				break;
			case '\b':
				source.append("\\b");
				break;
			case '\t':
				source.append("\\t");
				break;
			case '\n':
				source.append("\\n");
				break;
			case '\r':
				source.append("\\r");
				break;
			default:
				source.append(ch);
				break;
			}
		}
	}

	public static void serialize(Throwable t, StringBuilder source) {
		source.append("{name:\"");
		source.append(t.getClass().getName());
		String message = t.getMessage();
		source.append("\",message:\"");
		escape(message, source);
		source.append("\",stacktrace:[");
		StackTraceElement[] elements = t.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			StackTraceElement element = elements[i];
			serializeExceptionLine(element, source);
			// The comma goes between frames only, so an empty stack trace gives [].
			if (i != elements.length - 1) {
				source.append(',');
			}
		}
		source.append(']');
		source.append('}');
	}

	public static String serializeError(Throwable throwable, boolean force_close, String info) {
		StringBuilder sb = new StringBuilder(300);
		sb.append("{package_name:\"");
		sb.append(StaticVariables.APP_PACKAGE);
		sb.append("\",package_version:\"");
		sb.append(StaticVariables.APP_VERSION);
		sb.append("\",model:\"");
		sb.append(Build.MODEL);
		sb.append("\",version:\"");
		sb.append(Build.VERSION.RELEASE);
		sb.append("\",protocol_version:");
		sb.append(1);
		sb.append(",");
		// The info field and its trailing comma are left out entirely when info is null.
		if (info != null) {
			sb.append("info:\"");
			escape(info, sb);
			sb.append("\",");
		}
		sb.append("force_close:");
		// The flag is written as the digit 1 or 0.
		sb.append(force_close ? '1' : '0');
		sb.append(",date:");
		sb.append(System.currentTimeMillis());
		sb.append(",exceptions:");
		serializeRecurcive(throwable, sb);
		sb.append("}");
		return sb.toString();
	}

	private static void serializeExceptionLine(StackTraceElement element, StringBuilder source) {
		source.append("{method_name:\"");
		source.append(element.getMethodName());
		source.append("\",file_name:\"");
		source.append(element.getFileName());
		source.append("\",class_name:\"");
		source.append(element.getClassName());
		source.append("\",line_number:");
		source.append(element.getLineNumber());
		source.append("}");
	}

	public static void serializeRecurcive(Throwable t, StringBuilder source) {
		Throwable cause;
		source.append("[");
		// The do-while always writes the given throwable, then follows getCause until null, so A
		// caused by B gives [{A},{B}].
		do {
			serialize(t, source);
			cause = t.getCause();
			if (cause != null) {
				source.append(',');
			}
			t = cause;
		} while (cause != null);
		source.append("]");
	}

}
