/*
 * Pairs a found method with its class and a conversion score for comparing overload candidates.
 */
package selrovo;

/** A method found by overload resolution; score 0 is an exact match, each conversion adds one. */
public class MemberMatch {
    public final ClassInfo classInfo;
    public final MemberInfo member;
    public final int score;

    MemberMatch(ClassInfo classInfo, MemberInfo member, int score) {
        this.classInfo = classInfo;
        this.member = member;
        this.score = score;
    }
}
