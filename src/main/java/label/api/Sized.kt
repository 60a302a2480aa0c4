package label.api

/**
 * A protocol that works on the label memory from a fixed address; size is that start address.
 */
interface Sized {
    val size: Int
}
