// Stand-in for Retrofit's Retrofit class (obfuscated i.m; not available here): the converters
// only take it as a parameter, so it has no members.
package i;

public final class m {
}
