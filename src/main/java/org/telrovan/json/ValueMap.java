/*
 * Holds a JSON object's members as a HashMap keyed by name.
 */
package org.telrovan.json;

import java.util.HashMap;

public class ValueMap extends HashMap<String,Object> {
}
