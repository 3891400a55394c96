package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tree of members under a root (a dimension), built by adding each member under its parent.
 * A member name appears once; adding it again under the same parent changes nothing.
 */
public class MemberTree {
    private final Member root;
    /**
     * Indexes every member, root included, so a name is unique across the whole tree.
     */
    private final HashMap<String, Member> byName = new HashMap<String, Member>();

    public MemberTree(String rootName) {
        root = new Member(rootName);
        byName.put(rootName, root);
    }

    public Member getRoot() {
        return root;
    }

    /**
     * Adds a member under its parent; an unknown parent is added under the root first.
     */
    public void add(String name, String parentName) {
        // A name already present under any parent is ignored, so a member keeps its first place; a
        // name equal to the root's is ignored too.
        if (name == null || byName.containsKey(name)) {
            return;
        }
        Member parent = byName.get(parentName);
        // The new parent goes under the root; a later add giving it a parent of its own is
        // skipped, so it stays there.
        if (parent == null) {
            parent = new Member(parentName);
            byName.put(parentName, parent);
            root.getMember().add(parent);
        }
        Member member = new Member(name);
        byName.put(name, member);
        parent.getMember().add(member);
    }

    /**
     * The leaves of the tree, from left to right.
     */
    public ArrayList<String> toStringArray() {
        ArrayList<String> leaves = new ArrayList<String>();
        collectLeaves(root, leaves);
        return leaves;
    }

    private void collectLeaves(Member member, ArrayList<String> leaves) {
        if (member.getMember().isEmpty()) {
            // An empty tree gives an empty list, not the root's name.
            if (member != root) {
                leaves.add(member.getName());
            }
            return;
        }
        for (Member child : member.getMember()) {
            collectLeaves(child, leaves);
        }
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
