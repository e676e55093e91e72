/*
 * Fills a catalogue with error and prompt texts under numeric codes: group codes (1, 10, 32, 34,
 * 39) and four-digit codes in those groups, which ErrorException.getMessage falls back from by
 * dividing by 100. The public rectangle fields have no part in loading and are set only by the
 * four-argument constructor.
 */
package unnamed;

/**
 * Loads the licensing and registration messages into a {@link MessageCatalog}.
 */
public class MessageLoader {
    /**
     * Plain data copied by the four-argument constructor; loadMessages is static and never reads
     * them.
     */
    public int left;
    public int top;
    public int width;
    public int height;

    public MessageLoader() {
    }

    /**
     * @param catalogue The catalogue to fill.
     */
    public static void loadMessages(MessageCatalog catalogue) {
        {
            // Registration order does not affect lookups, since each code is its own key and every
            // code here is distinct.
            catalogue.register(1, "Error");
        }
        // Dividing 1010 by 100 gives 10, the group registered just below, so any unregistered 10xx
        // code reads as the service message.
        catalogue.register(1010, "Invalid email address. Your email address must be supplied so that we can issue the correct licence key or send you a trial key");
        {
            {
                catalogue.register(10, "Service unavailable, please try later");
            }

            // Group text for every unregistered 32xx code, for example 3209.
            catalogue.register(32, "Registration failed to process your details, please contact vendor");
        }

        catalogue.register(3207, "Network access permission was denied. We can not issue licence keys directly to your phone, without network access. You may send a request by email instead.");
        catalogue.register(3251, "Temporary licence key issued");
        catalogue.register(3201, "Licence has expired or has been installed on another device, please contact vendor");

        catalogue.register(3204, "Bad licence code");
        catalogue.register(3205, "Missing purchase reference");
        catalogue.register(3252, "A temporary licence has already been issued");
        catalogue.register(3203, "Registration for this product is not possible, please contact vendor");
        catalogue.register(3202, "Email address must be the same as that used for purchase");
        catalogue.register(3208, "Invalid Phone Code");

        // These entries are sentence fragments; the modifier bits of MessageCatalog.describeCode
        // can put spaces or line breaks around each one.
        catalogue.register(3260, "Please enter your email address");
        catalogue.register(3253, "and your Purchase Reference.");
        catalogue.register(3261, "if you would like a trial key to be sent to you");
        catalogue.register(3263, "Press OK to get your anonymous free trial key");
        catalogue.register(3262, "You can also request a key at");
        catalogue.register(3254, "Full licences can be purchased from");
        catalogue.register(3255, "This application requires a licence or registration key. Set your full or trial licence key if already known, or request a full or trial licence key now");

        catalogue.register(3257, "A temporary licence has been issued pending completion of purchase");
        catalogue.register(3206, "Purchase not completed successfully");
        catalogue.register(3258, "Licence key issued");
        catalogue.register(3259, "Licence key reissued");
        catalogue.register(3266, "Licence status updated");

        catalogue.register(3264, "The trial period has ended and we hope that you have found this usefull. We do not "
        		+ "provide free applications, but instead charge a fee, kept to a small fraction of the cost "
        		+ "of a mobile phone device or phone operator payment plan. This enables us "
        		+ "to continually improve our products, provide support for new devices and develop new applications.");
        catalogue.register(3265, "Update to full version now?");
        

        // Empty group texts make lookups for 34 and 39, and the fallback for unregistered 34xx and
        // 39xx codes, return an empty string instead of null, so getMessage shows just a space
        // before the detail.
        catalogue.register(34, "");

        catalogue.register(39, "");
        catalogue.register(3901, "Please visit our shop");
        catalogue.register(3902, "Please contact vendor");
        catalogue.register(3903, "by email to");

        catalogue.register(3904, "Please check your email and follow the instructions given");

    }

    public MessageLoader(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }
}
