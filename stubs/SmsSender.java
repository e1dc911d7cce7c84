/**
 * Stand-in for the SMS billing service (JSR-120 messaging), which cannot be had here. It sends
 * nothing and answers "not sent" (1); only a test's own call to setSent(true) makes it answer
 * "sent" (0).
 */
class SmsSender {
	private static boolean sent;

	/**
	 * For tests only: what every later send answers.
	 */
	static void setSent(boolean answer) {
		sent = answer;
	}

	/**
	 * 0 when the message counts as sent, 1 when it does not.
	 */
	int send(byte kind) {
		return sent ? 0 : 1;
	}
}
