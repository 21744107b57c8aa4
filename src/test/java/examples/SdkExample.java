package examples;

import quarivia.QuariviaClient;

/**
 * Starts the phone stack, registers, calls a number, waits, hangs up and stops, printing every
 * notification. Without a number it waits for an incoming call instead and accepts it.
 * Arguments: server user password [number|-] [seconds]
 */
public class SdkExample {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: SdkExample server user password [number|-] [seconds]");
			return;
		}
		String number = args.length > 3 && !args[3].equals("-") ? args[3] : null;
		int seconds = args.length > 4 ? Integer.parseInt(args[4]) : 10;
		QuariviaClient phone = new QuariviaClient();
		phone.initStack();
		phone.setParameter("serverAddress", args[0]);
		phone.setParameter("username", args[1]);
		phone.setParameter("password", args[2]);
		phone.startStack();
		phone.registerDefault();
		print(phone, 3000);
		System.out.println("registered: " + phone.isRegistered());
		if (number != null) {
			System.out.println("call " + number + ": " + phone.call(-1, number));
			print(phone, seconds * 1000L);
			System.out.println("hangup: " + phone.hangup());
		} else {
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (System.currentTimeMillis() < end) {
				if (print(phone, 200).contains("Ringing") || phone.getIncomingDisplay(-1).length() > 0 && !phone.hasCallInProgress())
					System.out.println("accept: " + phone.acceptCall(-1));
			}
		}
		print(phone, 1000);
		phone.stopAndWait(false, false, 1);
		System.out.println("stopped");
		System.exit(0);
	}

	/** Prints the notifications that arrive within ms milliseconds and returns them. */
	static String print(QuariviaClient phone, long ms) throws InterruptedException {
		StringBuilder all = new StringBuilder();
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			String n = phone.poll();
			if (n == null || n.isEmpty()) { Thread.sleep(50); continue; }
			System.out.print(n.endsWith("\n") ? n : n + "\n");
			all.append(n);
		}
		return all.toString();
	}
}
