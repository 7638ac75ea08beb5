/*
 * A final class with no fields or methods.
 */
package media.export;

public final class EffectList
{
}
