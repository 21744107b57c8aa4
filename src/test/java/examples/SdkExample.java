package examples;

import java.nio.file.Files;

import quarivia.QuariviaClient;

/**
 * Starts the phone stack, registers, calls a number, waits, hangs up and stops, printing every
 * notification. With "-" as the number it waits instead, answering incoming calls.
 * Arguments: server user password [number|-] [seconds]
 */
public class SdkExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: SdkExample server user password [number|-] [seconds]");
			return;
		}
		String number = args.length > 3 ? args[3] : "-";
		int seconds = args.length > 4 ? Integer.parseInt(args[4]) : 10;
		QuariviaClient phone = new QuariviaClient();
		phone.initStack();
		phone.setParameter("workDir", Files.createTempDirectory("sdk-example").toString());
		phone.startStack();
		phone.register(args[1], args[0], args[2], false);
		print(phone, 5000, ",Registered,", ",Failed,");
		System.out.println("registered: " + phone.isRegistered());
		if (!number.equals("-")) {
			System.out.println("call " + number + ": " + phone.call(-1, number));
			print(phone, seconds * 1000L, ",Finished,");
			System.out.println("hangup: " + phone.hangup());
		} else {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end)
				if (print(phone, end - System.currentTimeMillis(), ",Incoming,").contains(",Incoming,"))
					System.out.println("accept: " + phone.acceptCall(-1));
		}
		print(phone, 1000);
		System.out.println("stop: " + phone.stopAndWait(false, false, 1));
		System.exit(0);
	}

	/** Prints the notifications of the next ms milliseconds, or until one contains an end mark; returns them. */
	static String print(QuariviaClient phone, long ms, String... endMarks) throws InterruptedException {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			String n = phone.poll();
			if (n.isEmpty()) { Thread.sleep(50); continue; }
			System.out.print(n.replace("\r\n", "\n"));
			all.append(n);
			for (String m : endMarks) if (n.contains(m)) return all.toString();
		}
		return all.toString();
	}
}
