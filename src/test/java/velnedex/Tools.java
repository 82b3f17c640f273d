package velnedex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.tools.ToolProvider;

/** Compiles the classes a test needs and runs the velnedex tools as their users run them. */
public class Tools {

	/** The class path the README gives: the plug-in folder and its javassist.jar. */
	public static final String PLUGIN = new File("target/classes").getAbsolutePath() + File.pathSeparator
			+ new File("target/classes/javassist.jar").getAbsolutePath() + File.pathSeparator
			+ new File("target/classes/junit.jar").getAbsolutePath();

	public static int exitCode;

	public static File tempDir() throws IOException {
		return Files.createTempDirectory("velnedex").toFile();
	}

	/** Compiles the sources, given as file name and text pairs, into a new folder. */
	public static File compile(String... namesAndSources) throws IOException {
		File dir = tempDir();
		String[] args = new String[namesAndSources.length / 2 + 4];
		args[0] = "-d";
		args[1] = dir.getPath();
		args[2] = "-cp";
		args[3] = PLUGIN;
		for (int i = 0; i < namesAndSources.length; i += 2) {
			File source = new File(dir, namesAndSources[i]);
			source.getParentFile().mkdirs();
			Files.write(source.toPath(), namesAndSources[i + 1].getBytes());
			args[4 + i / 2] = source.getPath();
		}
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0) {
			throw new AssertionError("javac failed");
		}
		return dir;
	}

	/** Runs java with the plug-in and the folder on the class path in cwd; gives the output. */
	public static String java(File cwd, File classes, String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = PLUGIN + File.pathSeparator + classes;
		System.arraycopy(args, 0, command, 3, args.length);
		Process process = new ProcessBuilder(command).directory(cwd).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		exitCode = process.waitFor();
		return output;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
