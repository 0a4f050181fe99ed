package app.reader.addon;

/**
 * A feature that a book format adds to the reader beyond its pages. BookSession.getReaderAddon
 * gives the one of the open book; the formats here bring none.
 */
public interface ReaderAddon {
}
