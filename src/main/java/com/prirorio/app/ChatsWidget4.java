/*
 * The chats widget as four tiles (2 x 2) of the latest chats; ChatsWidget does the work.
 */
package com.prirorio.app;

public class ChatsWidget4 extends ChatsWidget {
    @Override int max() { return 4; }
    @Override boolean tiles() { return true; }
}
