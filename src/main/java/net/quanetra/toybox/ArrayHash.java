/*
 * Gives a list of string-to-string maps its own type name, adding no members.
 */
package net.quanetra.toybox;

import java.util.ArrayList;
import java.util.HashMap;

public class ArrayHash extends ArrayList<HashMap<String, String>> {
}
