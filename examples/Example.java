/*
 * Runs the library's four entry points in order: parse a text, fill a Point from a text, serialize
 * that Point, then compare it with two texts.
 */
import org.telrovan.json.Comparator;
import org.telrovan.json.Parser;
import org.telrovan.json.Serializer;
import org.telrovan.json.Updater;

public class Example
{
    public static class Point
    {
        public int x;
        public int y;
        public String label;
    }

    public static void main(String[] args)
    {
        // The input uses unquoted keys, single quotes, a block comment, a hex number and a
        // trailing comma.
        System.out.println("parse:     " + Parser.parse("{name: 'demo', /* a comment */ size: 0x10, tags: ['a', 'b',]}"));

        Point p = new Point();
        Updater.update(p, "{x: 3, y: 4, label: 'corner'}");
        System.out.println("update:    x=" + p.x + " y=" + p.y + " label=" + p.label);

        System.out.println("serialize: " + Serializer.serializeObject(p));

        System.out.println("compare:   " + Comparator.compare(p, "{x: 3, y: 4}") + " " + Comparator.compare(p, "{x: 5}"));
    }
}
