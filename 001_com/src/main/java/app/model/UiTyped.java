/*
 * One-method contract exposing an integer UI type, implemented by IdeaNote.
 */
package app.model;

/**
 * ui模型接口
 */
public interface UiTyped {
    int getUIType();
}
