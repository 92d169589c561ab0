/*
 * Game element flagged as an editor element, so it draws without the level's table offset.
 */
package com.galterix.squaregame;

public class EditorButton extends GameElement {

    public EditorButton() {
        init();
    }
    public EditorButton(int x, int y) {
        super(x, y);
        init();
    }


    private void init() {
        setEditorElement(true);
    }

}
