/*
 * Carries the texts a tunnel request supplies for the notification channel, the title, the running
 * status, the stop action and the revoked and expired notices, together with a language tag.
 */
package unnamed;

/** The texts and language of the service's notifications. */
public final class DisplaySettings {
    public final String channelName, title, statusTemplate, runningTitle, stopLabel, revokedNotice, expiredNotice, languageTag;

    public DisplaySettings(String channelName, String title, String statusTemplate, String runningTitle, String stopLabel, String revokedNotice, String expiredNotice, String languageTag) {
        this.channelName = channelName;
        this.title = title;
        this.statusTemplate = statusTemplate;
        this.runningTitle = runningTitle;
        this.stopLabel = stopLabel;
        this.revokedNotice = revokedNotice;
        this.expiredNotice = expiredNotice;
        this.languageTag = languageTag;
    }
}
