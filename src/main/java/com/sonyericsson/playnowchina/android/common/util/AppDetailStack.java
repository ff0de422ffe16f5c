package com.sonyericsson.playnowchina.android.common.util;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * This class is the AppDetailStack class which is used to create a stack of
 * app ids.
 *
 */
public class AppDetailStack {

    private static volatile Stack<String> mAppDetailStack;

    /**
     * Gets an instance
     * 
     * @return the shared stack instance
     */
    public static Stack<String> getInstance() {
        // The null check and assignment are not synchronized, so two threads calling this at the
        // same moment can each build a stack and get different instances.
        if (mAppDetailStack == null) {
            mAppDetailStack = new Stack<String>();
        }
        return mAppDetailStack;
    }

    /**
     * Pushes an item on the top of this stack.
     * 
     * @param appId
     */
    public static void pushToStack(Stack<String> appDetailStack, String appId) {
        // A null stack is ignored, so pushing onto it is a silent no-op.
        if (appDetailStack != null) {
            appDetailStack.push(appId);
        }
    }

    /**
     * Removes the object at the top of this stack.
     */
    public static void popOutStack(Stack<String> appDetailStack) {
        if (appDetailStack != null) {
            // Popping an empty stack prints the trace and returns normally, so callers may pop
            // without checking hasDataInStack first.
            try {
                appDetailStack.pop();
            } catch (EmptyStackException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks at the object at the top of this stack without removing it
     * from the stack.
     */
    public static String getDataFromStack(Stack<String> appDetailStack) {
        // Stays null when the stack is null or empty, so a null result cannot tell these apart
        // from a pushed null id.
        String data = null;
        if (appDetailStack != null) {
            try {
                data = appDetailStack.peek();
            } catch (EmptyStackException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Tests if this stack stores objects.
     */
    public static boolean hasDataInStack(Stack<String> appDetailStack) {
        // A null stack counts as empty, so this returns false for it.
        boolean isEmpty = true;
        if (appDetailStack != null) {
            isEmpty = appDetailStack.empty();
        }
        return !isEmpty;
    }

    /**
     * Returns the length of this stack, or -1 if there is no stack.
     */
    public static int lengthOfStack(Stack<String> appDetailStack) {
        // -1 tells a null stack apart from an empty one, which gives 0.
        return appDetailStack != null ? appDetailStack.size() : -1;
    }

    /**
     * Returns the content of this stack.
     */
    public static String contentOfStack(Stack<String> appDetailStack) {
        // The null result matters, since an empty stack gives "[]" instead.
        return appDetailStack != null ? appDetailStack.toString() : null;
    }

    /**
     * Removes all objects from stack.
     */
    public static void clearStack(Stack<String> appDetailStack) {
        if (appDetailStack != null) {
            appDetailStack.clear();
        }
    }

}
