package unnamed;

// A RankedEntry that ReplyPacketSender kind 0 accepts.
public final class MarkedEntry extends RankedEntry {
    public MarkedEntry(int rank) {
        super(rank);
    }
}
