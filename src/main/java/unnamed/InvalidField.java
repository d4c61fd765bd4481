package unnamed;

/** Validation result: the named field is invalid. */
public final class InvalidField {
    public final String field;

    public InvalidField(String field) {
        this.field = field;
    }
}
