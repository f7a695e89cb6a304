/*
 * One trie node holding its character, a map from next character to child node, and an end-of-word
 * flag. Callers grow the trie through the exposed child map.
 */
package unnamed;

import java.util.HashMap;

class TrieNode {

    private final char character;
    private final HashMap<Character, TrieNode> children;
    private boolean endOfWord;

    public TrieNode(char character) {
        this.character = character;
        this.children = new HashMap<Character, TrieNode>();
        this.endOfWord = false;
    }


    public HashMap<Character, TrieNode> getChildren() {
        return this.children;
    }

    public void setEndOfWord(boolean word) {
        this.endOfWord = word;
    }

}
