/*
 * Small working replacement for ShellUtils (cn.trinea.android.common.util), which no registry
 * serves: runs commands in `su` (root) or `sh` and returns the exit code with what the shell
 * printed.
 */
package cn.trinea.android.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShellUtils {

	public static CommandResult execCommand(String[] commands, boolean isRoot) {
		try {
			final Process process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			OutputStream os = process.getOutputStream();
			for (String command : commands) {
				os.write((command + "\n").getBytes("UTF-8"));
			}
			os.write("exit\n".getBytes("UTF-8"));
			os.close();
			final ByteArrayOutputStream error = new ByteArrayOutputStream();
			Thread errorReader = new Thread(new Runnable() {
				@Override
				public void run() {
					copy(process.getErrorStream(), error);
				}
			});
			errorReader.start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			copy(process.getInputStream(), output);
			errorReader.join();
			int result = process.waitFor();
			return new CommandResult(result, lines(output), lines(error));
		} catch (IOException e) {
			return new CommandResult(-1, "", String.valueOf(e.getMessage()));
		} catch (InterruptedException e) {
			return new CommandResult(-1, "", String.valueOf(e.getMessage()));
		}
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		byte[] buffer = new byte[4096];
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// the shell ended; keep what was read
		}
	}

	/** The lines joined by "\n", without the last line break. */
	private static String lines(ByteArrayOutputStream out) throws IOException {
		String text = out.toString("UTF-8");
		return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
	}

	public static class CommandResult {
		public int result;
		public String successMsg;
		public String errorMsg;

		public CommandResult(int result, String successMsg, String errorMsg) {
			this.result = result;
			this.successMsg = successMsg;
			this.errorMsg = errorMsg;
		}
	}
}
