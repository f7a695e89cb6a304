package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The root holds character 0 and stands for the empty prefix. words keeps every added word in
 * order, duplicates included.
 */
public class WordTrie {

    private final TrieNode root;
    ArrayList<String> words = new ArrayList<String>();

    public WordTrie() {
        root = new TrieNode((char) 0);
    }

    public void addWord(String word) {
        int length = word.length();

        TrieNode current = root;
        // Adding an empty string marks the root itself as the end of a word.
        words.add(word);
        //checks if each character is already present if not it adds it to the trie
        for (int i = 0; i < length; i++) {
            HashMap<Character, TrieNode> child = current.getChildren();
            char ch = word.charAt(i);
            if (child.containsKey(ch)) {
                current = child.get(ch);
            } else {
                TrieNode temp = new TrieNode(ch);
                child.put(ch, temp);
                current = temp;
            }
        }
        //marks the last node as the end of a word
        current.setEndOfWord(true);
    }
}
