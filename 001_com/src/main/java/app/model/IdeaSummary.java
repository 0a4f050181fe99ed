package app.model;

/**
 * Idea counts and paragraph ideas of a book as one count request returns them
 * (IdeaSummaryParser); merged into a controller's IdeaDataSet.
 */
public class IdeaSummary extends IdeaDataSet {
}
