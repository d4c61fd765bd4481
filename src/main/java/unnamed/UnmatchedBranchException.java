package unnamed;

/** Thrown when a value matches none of the branches that cover its type. */
public final class UnmatchedBranchException extends RuntimeException {
}
