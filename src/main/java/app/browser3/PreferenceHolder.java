/*
 * Exposes one ChatContext, created when the class loads, as static Companion.
 */
package app.browser3;

public abstract class PreferenceHolder {
   public static final ChatContext Companion = new ChatContext();
}
