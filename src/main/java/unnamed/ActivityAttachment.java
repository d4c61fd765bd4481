package unnamed;

/**
 * What an activity-aware plugin gets while an activity is attached (an ActivityAttachmentImpl).
 */
public interface ActivityAttachment {
}
