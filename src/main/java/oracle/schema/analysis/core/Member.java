package oracle.schema.analysis.core;

import java.util.ArrayList;

/**
 * A member of an outline tree, with its children in the order they were added.
 */
public class Member {
    private final String name;
    private final ArrayList<Member> members = new ArrayList<Member>();

    public Member(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The children of the member.
     */
    public ArrayList<Member> getMember() {
        // Returns the live list, not a copy; MemberTree adds children through it.
        return members;
    }

    @Override
    public String toString() {
        // A leaf prints as its bare name, a parent as its name followed by its children, e.g.
        // Year[Q1, Q2].
        return members.isEmpty() ? name : name + members;
    }
}
