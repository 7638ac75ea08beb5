/*
 * Holds the sequences, effects, config and audio/video flags of an export composition; copy and
 * duplicate make new holders that share the same effects and config, and setSequences is the
 * checked way to replace the sequences.
 */
package media.export;

import static util.Assertions.checkArgument;

import com.google.common.collect.ImmutableList;
import java.util.List;
import options.CompositionConfig;

public final class Composition
{
	public ImmutableList<EditedSequence> sequences;
	public CompositionConfig config;
	public boolean removeAudio;
	public boolean skipVideo;
	public EffectList effects;


	public Composition copy()
	{
		Composition c = new Composition();
		// copyOf throws on a null list, so sequences must be set before copy is called.
		c.sequences = ImmutableList.copyOf(this.sequences);
		c.effects = this.effects;
		c.config = this.config;
		c.removeAudio = this.removeAudio;
		c.skipVideo = this.skipVideo;
		return c;
	}

	// Shallow copy: shares the same sequence list, effects and config.
	public Composition duplicate()
	{
		Composition c = new Composition();
		c.sequences = this.sequences;
		c.effects = this.effects;
		c.config = this.config;
		c.removeAudio = this.removeAudio;
		c.skipVideo = this.skipVideo;
		return c;
	}

	public boolean hasAnyEnabledItem()
	{
		// Returns at the first enabled sequence; an empty list gives false.
		for(int i = 0; i < sequences.size(); i++)
			if(sequences.get(i).isEnabled())
				return true;
		return false;
	}

	public void setSequences(List<EditedSequence> sequences)
	{
		checkArgument("The composition must contain at least one EditedMediaItemSequence.", !sequences.isEmpty());
		this.sequences = ImmutableList.copyOf(sequences);
	}
}
