/*
 * Stand-in for the SMS billing service, which is not rebuilt: no payment can be made here, so
 * verify answers unpaid. Only a test's own call may set paid.
 */
public class ActivationCheck {

	static boolean paid = false;

	public static boolean verify(String channelId, int priceLevel) {
		return paid;
	}
}
