package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the stand-in servers of stubs/standin as processes of their own, as the build configures them. */
public final class StandIns {
	private StandIns() {
	}

	/** Starts a server class with its options and waits until it says "ready". */
	public static Process start(String mainClass, String... options) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.library.path=" + System.getProperty("standin.native"),
				"-cp", System.getProperty("standin.classpath"), mainClass));
		command.addAll(Arrays.asList(options));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line = out.readLine();
		if (!"ready".equals(line)) {
			process.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not start: " + line);
		}
		return process;
	}

	/** The signing-server stand-in on 127.0.0.1:443, with the build's certificate. */
	public static Process startSigningServer(String... options) throws Exception {
		List<String> all = new ArrayList<>(Arrays.asList("--keystore", System.getProperty("standin.keystore"),
				"--password", System.getProperty("standin.password")));
		all.addAll(Arrays.asList(options));
		return start("standin.SigningServer", all.toArray(new String[0]));
	}

	/** The partner API stand-in at the sample's setting partner.api.url, expecting the sample's placeholder credentials and key. */
	public static Process startPartnerApi(String signatureSecret) throws Exception {
		return start("standin.PartnerApi", "--port", String.valueOf(java.net.URI.create(System.getProperty("partner.api.url")).getPort()),
				"--client-id", "YOUR_CLIENT_ID", "--client-secret", "YOUR_CLIENT_SECRET", "--api-key", "YOUR_API_KEY",
				"--signature-secret", signatureSecret);
	}

	public static void stop(Process process) throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}
}
