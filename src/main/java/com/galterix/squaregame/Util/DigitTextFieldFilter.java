/*
 * Scene2D text field filter that lets a typed character through only when Character.isDigit
 * accepts it, which includes digits of other scripts.
 */
package com.galterix.squaregame.Util;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

/**
 * Accepts digits only.
 */
public class DigitTextFieldFilter implements TextField.TextFieldFilter
{
	@Override
	public boolean acceptChar(TextField textField, char c)
	{
		return Character.isDigit(c);
	}
}
