/*
 * The action bar a theme with windowActionBar supplies from the window decor; a Toolbar can't
 * replace it.
 */
package unnamed;

public final class DecorActionBar extends ActionBarBase {
}
