package com.dalnolin.mediakit.render.filter;

import com.dalnolin.mediakit.export.MediaComposer;

/**
 * Progress of a render or export job: the composer's four callbacks.
 */
public interface GlFilterListener extends MediaComposer.Listener {
}
