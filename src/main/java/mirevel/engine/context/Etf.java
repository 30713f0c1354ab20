/*
 * Keeps a stack of XML elements per thread, so a push and its matching pop must happen on the same
 * thread. Popping an empty stack throws EmptyStackException.
 */
package mirevel.engine.context;

import java.util.Stack;

import org.dom4j.Element;

public class Etf {
	private static ThreadLocal<Stack<Element>> stack = new ThreadLocal<Stack<Element>>() {
		@Override
		protected Stack<Element> initialValue() {
			return new Stack<Element>();
		}
	};

	public static void push(Element element) {
		stack.get().push(element);
	}

	public static Element pop() {
		return stack.get().pop();
	}
}
