/*
 * Stand-in for the SMS billing service, which is not part of this project: it sends no message
 * and always answers unpaid, so levels past the unlocked one stay locked.
 */
public final class SmsVerifier {
    public static boolean verify(String number, int amount) {
        return false;
    }
}
