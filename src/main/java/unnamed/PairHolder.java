package unnamed;

public final class PairHolder {
    public Object first;
    public Object second;

    public PairHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
