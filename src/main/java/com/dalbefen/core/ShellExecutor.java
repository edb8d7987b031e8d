/*
 * Runs shell commands by starting sh, or su when root is asked for, and writing each command line
 * to its stdin followed by "exit". Two threads drain stdout and stderr while the caller either
 * blocks until exit or polls against a timeout. The result is packed into an ExecResult. The
 * process lives in an instance field that the reader threads read, so overlapping calls on one
 * instance would share it.
 */
package com.dalbefen.core;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dalbefen.security.util.IoUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public final class ShellExecutor {
	Process process;

	/**
	 * True only when all three files exist; if any one is missing the result is false.
	 */
	public static boolean isSuperUserInstalled() {
		File f1 = new File("/system/app/SbSuperuser.apk");
		File f2 = new File("/system/bin/su");
		File f3 = new File("/system/bin/chattr");
		return (f1.exists() && f2.exists() && f3.exists());
	}

	/**
	 * Single command with no working directory and no timeout, so this blocks until the shell
	 * exits.
	 */
	public final ExecResult exec(String command, boolean runAsRoot) {
		return this.execCommands(new String[]{command}, runAsRoot, null, 0);
	}

	/**
	 * exitValue throws IllegalThreadStateException while the process is still running, which is
	 * read as alive.
	 */
	private static boolean isProcessAlive(Process p) {
		try {
			p.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	/**
	 * exitCode stays -1 with null outputs when commands is empty or baseDir does not exist, and -1
	 * with partial output on timeout or any caught exception.
	 */
	public final ExecResult execCommands(String[] commands, boolean runAsRoot, String baseDir, int timeoutMillis) {
		if (commands.length == 0) {
			return new ExecResult(-1, null, null);
		}
		int exitCode = -1;
		DataOutputStream dos = null;
		StringBuffer stdOut = new StringBuffer();
		StringBuffer stdErr = new StringBuffer();
		try {
			// With no baseDir the shell inherits this process's environment and working directory.
			if (TextUtils.isEmpty(baseDir)) {
				process = Runtime.getRuntime().exec(runAsRoot ? "su" : "sh");
			} else {
				File dir = new File(baseDir);
				if (!dir.exists()) {
					return new ExecResult(-1, null, null);
				} else {
					HashMap<String, String> env = new HashMap<>(System.getenv());
					// Prepends the current directory so programs in baseDir run by bare name, e.g.
					// PATH "/system/bin" becomes ".:/system/bin".
					env.put("PATH", "." + ":" + env.get("PATH"));
					String[] envArray = new String[env.size()];
					int index = 0;
					// Runtime.exec takes the environment as "KEY=VALUE" strings, so the map is
					// flattened into that form.
					for (String key : env.keySet()) {
						envArray[index] = key + "=" + env.get(key);
						index++;
					}
					process = Runtime.getRuntime().exec(runAsRoot ? "su" : "sh", envArray, dir);
				}
			}
			dos = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				// Null entries are skipped, so they add no blank line to the shell input.
				if (command != null) {
					dos.write(command.getBytes());
					dos.writeBytes("\n");
					dos.flush();
				}
			}
			// Without "exit" the shell would keep waiting on stdin, so waitFor would never return
			// and the readers would never see end of stream.
			dos.writeBytes("exit\n");
			dos.flush();
			// drain stdout and stderr on separate threads
			Thread outReader = new Thread() {
				public final void run() {
					InputStream in = null;
					BufferedReader br = null;
					try {
						if (process == null) {
							return;
						}
						in = process.getInputStream();
						br = new BufferedReader(new InputStreamReader(in));
						String s;
						while ((s = br.readLine()) != null) {
							// Each line is stored with a trailing newline, including the last;
							// StringBuffer is synchronized, so the appends are visible to the
							// calling thread.
							stdOut.append(s + "\n");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						IoUtils.closeQuietly(in);
						IoUtils.closeQuietly(br);
					}
				}
			};
			outReader.start();
			Thread errReader = new Thread() {
				public final void run() {
					InputStream in = null;
					BufferedReader br = null;
					try {
						if (process == null) {
							return;
						}
						in = process.getErrorStream();
						br = new BufferedReader(new InputStreamReader(in));
						String s;
						while ((s = br.readLine()) != null) {
							stdErr.append(s + "\n");
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						IoUtils.closeQuietly(in);
						IoUtils.closeQuietly(br);
					}
				}
			};
			errReader.start();
			// Example: with 2500 ms the checks fall near 1 s, 2 s and 3 s; at 3 s the elapsed time
			// exceeds 2500, so -1 is returned.
			if (timeoutMillis > 0) {
				long startUptime = SystemClock.elapsedRealtime();
				// Polls once per second, so a timeout can overshoot by up to a second.
				while (true) {
					SystemClock.sleep(1000);
					if (isProcessAlive(process)) {
						if (SystemClock.elapsedRealtime() - startUptime > timeoutMillis) {
							// This returns without joining the readers; the finally block still
							// destroys the process, and the output is whatever was read so far.
							return new ExecResult(-1, stdOut.toString(), stdErr.toString());
						}
					} else {
						exitCode = process.exitValue();
						break;
					}
				}
			} else {
				exitCode = process.waitFor();
			}
			// The readers end when the shell closes its output, so the result holds all of it.
			outReader.join();
			errReader.join();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path after the process starts, including early returns, closing stdin
			// and destroying the shell.
			IoUtils.closeQuietly(dos);
			if (process != null) {
				process.destroy();
			}
		}
		return new ExecResult(exitCode, stdOut.toString(), stdErr.toString());
	}

	/**
	 * Inner, non-static class, so each instance is created through a ShellExecutor.
	 */
	public final class ExecResult {
		public int exitCode;
		public String output;
		public String errorOutput;
		public ExecResult(int exitCode, String output, String errorOutput) {
			this.exitCode = exitCode;
			this.output = output;
			this.errorOutput = errorOutput;
		}
	}
}
