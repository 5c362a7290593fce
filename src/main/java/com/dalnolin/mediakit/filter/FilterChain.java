/*
 * Turns a map of filter settings into a sequence of GL filter stages and renders each frame
 * through them, either as a chain of offscreen passes or, during a transition, as a single
 * transition pass. The constructor only creates filter objects. onInit then orders them into the
 * pipeline with transition stages first, and gives every stage except the last an intermediate
 * FrameBuffer. onSizeChanged sizes those buffers, and onRelease frees them and empties the
 * pipeline. renderFrame walks the pipeline, feeding each buffer's texture into the next stage,
 * while an optional TransitionListener decides per frame which path is taken.
 */
package com.dalnolin.mediakit.filter;

import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Pair;
import android.util.Size;

import com.dalnolin.mediakit.crop.CropFilter;
import com.dalnolin.mediakit.gl.FrameBuffer;
import com.dalnolin.mediakit.magic.AirFilter;
import com.dalnolin.mediakit.magic.AntiqueFilter;
import com.dalnolin.mediakit.magic.CalmFilter;
import com.dalnolin.mediakit.magic.CoolFilter;
import com.dalnolin.mediakit.magic.CrayonFilter;
import com.dalnolin.mediakit.magic.EmotionFilter;
import com.dalnolin.mediakit.magic.EvergreenFilter;
import com.dalnolin.mediakit.magic.FairyFilter;
import com.dalnolin.mediakit.magic.FragrantFilter;
import com.dalnolin.mediakit.magic.IdealFilter;
import com.dalnolin.mediakit.magic.InkwellFilter;
import com.dalnolin.mediakit.magic.LatteFilter;
import com.dalnolin.mediakit.magic.NostalgiaFilter;
import com.dalnolin.mediakit.magic.PhotographFilter;
import com.dalnolin.mediakit.magic.PixarFilter;
import com.dalnolin.mediakit.magic.RecordsFilter;
import com.dalnolin.mediakit.magic.RomanceFilter;
import com.dalnolin.mediakit.magic.SakuraFilter;
import com.dalnolin.mediakit.magic.SketchFilter;
import com.dalnolin.mediakit.magic.SunnyFilter;
import com.dalnolin.mediakit.magic.SunriseFilter;
import com.dalnolin.mediakit.magic.SunsetFilter;
import com.dalnolin.mediakit.magic.SweetsFilter;
import com.dalnolin.mediakit.magic.TenderFilter;
import com.dalnolin.mediakit.magic.VibrantFilter;
import com.dalnolin.mediakit.magic.WarmFilter;
import com.dalnolin.mediakit.magic.WhiteningFilter;
import com.dalnolin.mediakit.transition.BounceTransition;
import com.dalnolin.mediakit.transition.ButterflyWaveTransition;
import com.dalnolin.mediakit.transition.CircleOpenTransition;
import com.dalnolin.mediakit.transition.ColorDistanceTransition;
import com.dalnolin.mediakit.transition.ColorPhaseTransition;
import com.dalnolin.mediakit.transition.CrossWrapTransition;
import com.dalnolin.mediakit.transition.CrossZoomTransition;
import com.dalnolin.mediakit.transition.CubeTransition;
import com.dalnolin.mediakit.transition.DirectionTransition;
import com.dalnolin.mediakit.transition.DirectionWrapTransition;
import com.dalnolin.mediakit.transition.DreamyTransition;
import com.dalnolin.mediakit.transition.DreamyZoomTransition;
import com.dalnolin.mediakit.transition.FadeColorTransition;
import com.dalnolin.mediakit.transition.FlueyeTransition;
import com.dalnolin.mediakit.transition.GlitchMemoriesTransition;
import com.dalnolin.mediakit.transition.InvertedPageCurlTransition;
import com.dalnolin.mediakit.transition.LinearBlueTransition;
import com.dalnolin.mediakit.transition.MosaicTransition;
import com.dalnolin.mediakit.transition.PerlinTransition;
import com.dalnolin.mediakit.transition.PixelizeTransition;
import com.dalnolin.mediakit.transition.RadialTransition;
import com.dalnolin.mediakit.transition.RippleTransition;
import com.dalnolin.mediakit.transition.SimpleZoomTransition;
import com.dalnolin.mediakit.transition.SqueezeTransition;
import com.dalnolin.mediakit.transition.StereoViewerTransition;
import com.dalnolin.mediakit.transition.SwapTransition;
import com.dalnolin.mediakit.transition.TransitionFilter;
import com.dalnolin.mediakit.transition.WaterDropTransition;
import com.dalnolin.mediakit.transition.WindowSliceTransition;
import com.dalnolin.mediakit.transition.WipeRightTransition;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Being a BaseFilter itself, a whole chain can stand wherever one filter is expected; it calls the
 * base class for its own init, size and release, and for drawing a transition stage that ends up
 * last.
 */
public class FilterChain extends BaseFilter {
  /**
   * Switches renderFrame between normal chaining and transition drawing: isTransiting is asked
   * once per frame, and doTransiting receives the transition stage just before that stage renders.
   */
  public interface TransitionListener {
    boolean isTransiting();

    void doTransiting(BaseFilter next);
  }

  /**
   * Holds the filters in the order the config map's key set yielded them, with transition and
   * other stages still mixed; it is never empty after construction.
   */
  public final Collection<BaseFilter> filters;
  /**
   * While null, renderFrame always takes the normal chaining path.
   */
  public TransitionListener transition;
  /**
   * Filled by onInit and emptied by onRelease. Each pair is a stage and the buffer it renders
   * into; a null buffer marks the one stage that draws to the final output, which is the last
   * entry.
   */
  public final ArrayList<Pair<BaseFilter, FrameBuffer>> pipeline = new ArrayList<>();

  /**
   * One stage is created per config key, and the value is read only for EDITOR_CROP. For example,
   * keys {MAGIC_SAKURA, EDITOR_MUTE, EDITOR_CROP} give a SakuraFilter and a CropFilter, while
   * EDITOR_MUTE adds nothing.
   */
  public FilterChain(Resources resources, GlFilterConfig configs) {
    ArrayList<BaseFilter> filters = new ArrayList<>();
    Map<GlFilterType, FilterConfigs> configsMap = configs.getConfigs();
    // The iteration order of keySet depends on the map implementation, and it later fixes the
    // relative order of non-transition stages.
    for (GlFilterType candidate : configsMap.keySet()) {
      switch (candidate) {
        case MAGIC_SAKURA:
          filters.add(new SakuraFilter(resources));
          break;
        case MAGIC_AIR:
          filters.add(new AirFilter(resources));
          break;
        case MAGIC_CALM:
          filters.add(new CalmFilter(resources));
          break;
        case MAGIC_LATTE:
          filters.add(new LatteFilter(resources));
          break;
        case MAGIC_IDEAL:
          filters.add(new IdealFilter(resources));
          break;
        case MAGIC_ANTIQUE:
          filters.add(new AntiqueFilter(resources));
          break;
        case MAGIC_RECORDS:
          filters.add(new RecordsFilter(resources));
          break;
        case MAGIC_PHOTOGRAPH:
          filters.add(new PhotographFilter(resources));
          break;
        case MAGIC_ROMANCE:
          filters.add(new RomanceFilter(resources));
          break;
        case MAGIC_WHITENING:
          filters.add(new WhiteningFilter(resources));
          break;
        case MAGIC_SUNSET:
          filters.add(new SunsetFilter(resources));
          break;
        case MAGIC_SUNRAISE:
          filters.add(new SunriseFilter(resources));
          break;
        case MAGIC_NOSTALGIA:
          filters.add(new NostalgiaFilter(resources));
          break;
        case MAGIC_PIXAR:
          filters.add(new PixarFilter(resources));
          break;
        case MAGIC_EMOTION:
          filters.add(new EmotionFilter(resources));
          break;
        case MAGIC_TENDER:
          filters.add(new TenderFilter(resources));
          break;
        case MAGIC_COOL:
          filters.add(new CoolFilter(resources));
          break;
        case MAGIC_EVERGREEN:
          filters.add(new EvergreenFilter(resources));
          break;
        case MAGIC_SUNNY:
          filters.add(new SunnyFilter(resources));
          break;
        case MAGIC_INKWELL:
          filters.add(new InkwellFilter(resources));
          break;
        case MAGIC_SKETCH:
          filters.add(new SketchFilter(resources));
          break;
        case MAGIC_CRAYON:
          filters.add(new CrayonFilter(resources));
          break;
        case MAGIC_WARM:
          filters.add(new WarmFilter(resources));
          break;
        case MAGIC_FRAGRANT:
          filters.add(new FragrantFilter(resources));
          break;
        case MAGIC_VIBRANT:
          filters.add(new VibrantFilter(resources));
          break;
        case MAGIC_FAIRY:
          filters.add(new FairyFilter(resources));
          break;
        case MAGIC_SWEETS:
          filters.add(new SweetsFilter(resources));
          break;
        case TRANSITION_BOUNCE:
          filters.add(new BounceTransition(resources));
          break;
        case TRANSITION_BUFFERFLY_WAVE:
          filters.add(new ButterflyWaveTransition(resources));
          break;
        case TRANSITION_CIRCLE_OPEN:
          filters.add(new CircleOpenTransition(resources));
          break;
        case TRANSITION_COLOR_PHASE:
          filters.add(new ColorPhaseTransition(resources));
          break;
        case TRANSITION_COLOR_DISTANCE:
          filters.add(new ColorDistanceTransition(resources));
          break;
        case TRANSITION_CROSS_WRAP:
          filters.add(new CrossWrapTransition(resources));
          break;
        case TRANSITION_CROSS_ZOOM:
          filters.add(new CrossZoomTransition(resources));
          break;
        case TRANSITION_CUBE:
          filters.add(new CubeTransition(resources));
          break;
        case TRANSITION_DIRECTION:
          filters.add(new DirectionTransition(resources));
          break;
        case TRANSITION_DIRECTION_WRAP:
          filters.add(new DirectionWrapTransition(resources));
          break;
        case TRANSITION_DREAMY:
          filters.add(new DreamyTransition(resources));
          break;
        case TRANSITION_DREAMY_ZOOM:
          filters.add(new DreamyZoomTransition(resources));
          break;
        case TRANSITION_FADE_COLOR:
          filters.add(new FadeColorTransition(resources));
          break;
        case TRANSITION_FLUEYE:
          filters.add(new FlueyeTransition(resources));
          break;
        case TRANSITION_GLITCH_MEMORIES:
          filters.add(new GlitchMemoriesTransition(resources));
          break;
        case TRANSITION_INVERTED_PAGE_CURL:
          filters.add(new InvertedPageCurlTransition(resources));
          break;
        case TRANSITION_LINEAR_BLUE:
          filters.add(new LinearBlueTransition(resources));
          break;
        case TRANSITION_MOSAIC:
          filters.add(new MosaicTransition(resources));
          break;
        case TRANSITION_PERLIN:
          filters.add(new PerlinTransition(resources));
          break;
        case TRANSITION_PIXELIZE:
          filters.add(new PixelizeTransition(resources));
          break;
        case TRANSITION_RADIAL:
          filters.add(new RadialTransition(resources));
          break;
        case TRANSITION_RIPPLE:
          filters.add(new RippleTransition(resources));
          break;
        case TRANSITION_SIMPLE_ZOOM:
          filters.add(new SimpleZoomTransition(resources));
          break;
        case TRANSITION_SQUEEZE:
          filters.add(new SqueezeTransition(resources));
          break;
        case TRANSITION_STERAO_VIEWER:
          filters.add(new StereoViewerTransition(resources));
          break;
        case TRANSITION_SWAP:
          filters.add(new SwapTransition(resources));
          break;
        case TRANSITION_WATER_DROP:
          filters.add(new WaterDropTransition(resources));
          break;
        case TRANSITION_WINDOW_SLICE:
          filters.add(new WindowSliceTransition(resources));
          break;
        case TRANSITION_WIPE_RIGHT:
          filters.add(new WipeRightTransition(resources));
          break;
        case EDITOR_CROP:
          // The value must be a FilterConfigs.CanvasCrop or this cast throws; its edges are read
          // once here and the chain does not consult the config again.
          FilterConfigs.CanvasCrop crop = (FilterConfigs.CanvasCrop) configsMap.get(candidate);
          filters.add(
              new CropFilter(
                  crop.getLeft(),
                  crop.getTop(),
                  crop.getRight(),
                  crop.getBottom()));
          break;
        // Editor settings that are not rendered by this chain
        case EDITOR_ROTATE:
        case EDITOR_MUTE:
        case EDITOR_MUSIC:
        case EDITOR_VIDEO:
        case EDITOR_CLIP:
        case EDITOR_TEXT:
        case EDITOR_COLOR:
        case EDITOR_MOSAIC:
        case EDITOR_TRANSFORM:
        case EDITOR_COMPRESS:
        case EDITOR_FITMODE:
        case EDITOR_TIMESCALE:
        case EDITOR_BACKGROUND:
        case EDITOR_DECORATION:
        case EDITOR_FLIP_VERTICAL:
        case EDITOR_FLIP_HORIZONTAL:
        case EDITOR_PITCH_CHANGE:
        case EDITOR_CANVAS:
          // This continue applies to the enclosing for loop, so these keys move straight on to the
          // next key without adding a stage.
          continue;
        default:
          // Any other type still gets a plain BaseFilter stage instead of being dropped; findType
          // reports such a stage as UNKNOWN.
          filters.add(new BaseFilter());
      }
    }
    // Keeps the chain non-empty, so onInit always produces at least one stage.
    if (filters.isEmpty()) {
      filters.add(new BaseFilter());
    }
    this.filters = filters;
  }

  /**
   * Needs onInit and then onSizeChanged to have run first, since the pipeline is empty before
   * onInit and its buffers are sized only in onSizeChanged. A null output makes the final draw go
   * to framebuffer 0.
   */
  @Override
  public void renderFrame(int inputTexture, FrameBuffer output) {

    // isTransiting is checked only when a listener is set, and its answer picks one path for the
    // whole frame.
    if (transition != null && transition.isTransiting()) {
      // While transiting only the first transition filter draws, straight to the output
      for (Pair<BaseFilter, FrameBuffer> candidate : pipeline) {
        // onInit puts transition stages at the front, so this is the pipeline's first entry
        // whenever the chain has a transition. It receives the raw inputTexture, and no
        // non-transition stage is applied this frame.
        if (candidate.first instanceof TransitionFilter) {
          if (output != null) {
            output.bind();
          } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
          }
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
          // The listener sees the stage before it renders, so whatever it does to the stage
          // applies to this frame's draw.
          transition.doTransiting(candidate.first);
          candidate.first.renderFrame(inputTexture, output);
          break;
        }
      }
    } else {
      for (Pair<BaseFilter, FrameBuffer> candidate : pipeline) {
        // Outside a transition, transition stages are skipped unless one is the stage that draws
        // to the output. The preceding stage's buffer still feeds the following one, because
        // inputTexture only changes when a stage renders.
        if ((candidate.first instanceof TransitionFilter)
                && candidate.second != null) {
          // Example: pipeline [Bounce+buffer, Sakura+buffer, Crop+null] skips Bounce, renders the
          // input into Sakura's buffer, then Crop draws Sakura's texture to the output.
          continue;
        }
        if (candidate.second != null) {
          // Render into the intermediate buffer and feed its texture to the next filter
          candidate.second.bind();
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
          candidate.first.renderFrame(inputTexture, candidate.second);
          // From here on the next stage reads this pass's result instead of the original input.
          inputTexture = candidate.second.getTexture();
        } else {
          if (output != null) {
            output.bind();
          } else {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
          }
          GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
          // A transition left as the last stage, such as the only stage of a chain, is not run
          // here; the base class's renderFrame handles the current texture instead.
          if (!(candidate.first instanceof TransitionFilter)) {
            candidate.first.renderFrame(inputTexture, output);
          } else {
            super.renderFrame(inputTexture, output);
          }
        }
      }
    }
  }

  /**
   * Forwards the new sizes to every stage and resets every intermediate buffer. Buffers are set up
   * with the input size, so each offscreen pass runs at input resolution and only the last stage's
   * target follows the output. Before onInit the pipeline is empty and only the base class is
   * resized.
   */
  @Override
  public void onSizeChanged(Size newInputSize, Size newOutputSize) {
    super.onSizeChanged(newInputSize, newOutputSize);
    for (Pair<BaseFilter, FrameBuffer> candidate : pipeline) {
      if (candidate.first != null) {
        candidate.first.onSizeChanged(newInputSize, newOutputSize);
      }
      if (candidate.second != null) {
        candidate.second.setup(newInputSize.getWidth(), newInputSize.getHeight());
      }
    }
  }

  /**
   * Each stage's filter and buffer are released before the base class. The pipeline is cleared
   * because onInit only appends, so calling it again without this would duplicate every stage;
   * filters is kept, so the chain can be initialised again.
   */
  @Override
  public void onRelease() {
    for (Pair<BaseFilter, FrameBuffer> candidate : pipeline) {
      if (candidate.first != null) {
        candidate.first.onRelease();
      }
      if (candidate.second != null) {
        candidate.second.release();
      }
    }
    pipeline.clear();
    super.onRelease();
  }

  @Override
  public void onInit() {
    super.onInit();
    if (filters != null) {
      // Transitions come first; every stage except the last gets its own frame buffer
      int index = 0;
      FrameBuffer frameBuffer;
      for (BaseFilter candidate : filters) {
        if (candidate instanceof TransitionFilter) {
          // Each filter is initialised before it is paired, so every pipeline stage has had
          // onInit.
          candidate.onInit();
          frameBuffer = index + 1 < filters.size()
                  ? new FrameBuffer()
                  : null;
          pipeline.add(Pair.create(candidate, frameBuffer));
          ++index;
        }
      }
      // Non-transition stages keep their relative order from filters.
      for (BaseFilter candidate : filters) {
        if (!(candidate instanceof TransitionFilter)) {
          candidate.onInit();
          frameBuffer = index + 1 < filters.size()
                  ? new FrameBuffer()
                  : null;
          pipeline.add(Pair.create(candidate, frameBuffer));
          ++index;
        }
      }
    }
  }

  /**
   * Searches filters, not the pipeline, so it works before onInit and after onRelease; it returns
   * the first stage whose type matches, or null. Passing UNKNOWN matches a plain BaseFilter
   * fallback stage.
   */
  public BaseFilter findFilter(GlFilterType type) {
    for (BaseFilter candidate : filters) {
      if (findType(candidate).equals(type)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Checks classes in a fixed sequence and returns at the first instanceof match; a plain
   * BaseFilter, null or any unlisted class yields UNKNOWN. The list mirrors the constructor's
   * switch, and findFilter and hasTransition see a stage only through an entry here.
   */
  public GlFilterType findType(BaseFilter filter) {

    if (filter instanceof SakuraFilter) {
      return GlFilterType.MAGIC_SAKURA;
    }
    if (filter instanceof AirFilter) {
      return GlFilterType.MAGIC_AIR;
    }
    if (filter instanceof CalmFilter) {
      return GlFilterType.MAGIC_CALM;
    }
    if (filter instanceof LatteFilter) {
      return GlFilterType.MAGIC_LATTE;
    }
    if (filter instanceof IdealFilter) {
      return GlFilterType.MAGIC_IDEAL;
    }
    if (filter instanceof AntiqueFilter) {
      return GlFilterType.MAGIC_ANTIQUE;
    }
    if (filter instanceof RecordsFilter) {
      return GlFilterType.MAGIC_RECORDS;
    }
    if (filter instanceof PhotographFilter) {
      return GlFilterType.MAGIC_PHOTOGRAPH;
    }
    if (filter instanceof RomanceFilter) {
      return GlFilterType.MAGIC_ROMANCE;
    }
    if (filter instanceof WhiteningFilter) {
      return GlFilterType.MAGIC_WHITENING;
    }
    if (filter instanceof SunsetFilter) {
      return GlFilterType.MAGIC_SUNSET;
    }
    if (filter instanceof SunriseFilter) {
      return GlFilterType.MAGIC_SUNRAISE;
    }
    if (filter instanceof NostalgiaFilter) {
      return GlFilterType.MAGIC_NOSTALGIA;
    }
    if (filter instanceof PixarFilter) {
      return GlFilterType.MAGIC_PIXAR;
    }
    if (filter instanceof EmotionFilter) {
      return GlFilterType.MAGIC_EMOTION;
    }
    if (filter instanceof TenderFilter) {
      return GlFilterType.MAGIC_TENDER;
    }
    if (filter instanceof CoolFilter) {
      return GlFilterType.MAGIC_COOL;
    }
    if (filter instanceof EvergreenFilter) {
      return GlFilterType.MAGIC_EVERGREEN;
    }
    if (filter instanceof SunnyFilter) {
      return GlFilterType.MAGIC_SUNNY;
    }
    if (filter instanceof InkwellFilter) {
      return GlFilterType.MAGIC_INKWELL;
    }
    if (filter instanceof SketchFilter) {
      return GlFilterType.MAGIC_SKETCH;
    }
    if (filter instanceof CrayonFilter) {
      return GlFilterType.MAGIC_CRAYON;
    }
    if (filter instanceof WarmFilter) {
      return GlFilterType.MAGIC_WARM;
    }
    if (filter instanceof FragrantFilter) {
      return GlFilterType.MAGIC_FRAGRANT;
    }
    if (filter instanceof VibrantFilter) {
      return GlFilterType.MAGIC_VIBRANT;
    }
    if (filter instanceof FairyFilter) {
      return GlFilterType.MAGIC_FAIRY;
    }
    if (filter instanceof SweetsFilter) {
      return GlFilterType.MAGIC_SWEETS;
    }
    if (filter instanceof BounceTransition) {
      return GlFilterType.TRANSITION_BOUNCE;
    }
    if (filter instanceof ButterflyWaveTransition) {
      return GlFilterType.TRANSITION_BUFFERFLY_WAVE;
    }
    if (filter instanceof CircleOpenTransition) {
      return GlFilterType.TRANSITION_CIRCLE_OPEN;
    }
    if (filter instanceof ColorPhaseTransition) {
      return GlFilterType.TRANSITION_COLOR_PHASE;
    }
    if (filter instanceof ColorDistanceTransition) {
      return GlFilterType.TRANSITION_COLOR_DISTANCE;
    }
    if (filter instanceof CrossWrapTransition) {
      return GlFilterType.TRANSITION_CROSS_WRAP;
    }
    if (filter instanceof CrossZoomTransition) {
      return GlFilterType.TRANSITION_CROSS_ZOOM;
    }
    if (filter instanceof CubeTransition) {
      return GlFilterType.TRANSITION_CUBE;
    }
    if (filter instanceof DirectionTransition) {
      return GlFilterType.TRANSITION_DIRECTION;
    }
    if (filter instanceof DirectionWrapTransition) {
      return GlFilterType.TRANSITION_DIRECTION_WRAP;
    }
    if (filter instanceof DreamyTransition) {
      return GlFilterType.TRANSITION_DREAMY;
    }
    if (filter instanceof DreamyZoomTransition) {
      return GlFilterType.TRANSITION_DREAMY_ZOOM;
    }
    if (filter instanceof FadeColorTransition) {
      return GlFilterType.TRANSITION_FADE_COLOR;
    }
    if (filter instanceof FlueyeTransition) {
      return GlFilterType.TRANSITION_FLUEYE;
    }
    if (filter instanceof GlitchMemoriesTransition) {
      return GlFilterType.TRANSITION_GLITCH_MEMORIES;
    }
    if (filter instanceof InvertedPageCurlTransition) {
      return GlFilterType.TRANSITION_INVERTED_PAGE_CURL;
    }
    if (filter instanceof LinearBlueTransition) {
      return GlFilterType.TRANSITION_LINEAR_BLUE;
    }
    if (filter instanceof MosaicTransition) {
      return GlFilterType.TRANSITION_MOSAIC;
    }
    if (filter instanceof PerlinTransition) {
      return GlFilterType.TRANSITION_PERLIN;
    }
    if (filter instanceof PixelizeTransition) {
      return GlFilterType.TRANSITION_PIXELIZE;
    }
    if (filter instanceof RadialTransition) {
      return GlFilterType.TRANSITION_RADIAL;
    }
    if (filter instanceof RippleTransition) {
      return GlFilterType.TRANSITION_RIPPLE;
    }
    if (filter instanceof SimpleZoomTransition) {
      return GlFilterType.TRANSITION_SIMPLE_ZOOM;
    }
    if (filter instanceof SqueezeTransition) {
      return GlFilterType.TRANSITION_SQUEEZE;
    }
    if (filter instanceof StereoViewerTransition) {
      return GlFilterType.TRANSITION_STERAO_VIEWER;
    }
    if (filter instanceof SwapTransition) {
      return GlFilterType.TRANSITION_SWAP;
    }
    if (filter instanceof WaterDropTransition) {
      return GlFilterType.TRANSITION_WATER_DROP;
    }
    if (filter instanceof WindowSliceTransition) {
      return GlFilterType.TRANSITION_WINDOW_SLICE;
    }
    if (filter instanceof WipeRightTransition) {
      return GlFilterType.TRANSITION_WIPE_RIGHT;
    }
    if (filter instanceof CropFilter) {
      return GlFilterType.EDITOR_CROP;
    }
    return GlFilterType.UNKNOWN;
  }

  /**
   * Assigning null turns transition drawing off from the next renderFrame call.
   */
  public void setTransition(TransitionListener transition) {
    this.transition = transition;
  }

  /**
   * compareTo on an enum compares declaration order, so a type counts as a transition only if it
   * is declared between TRANSITION_BOUNCE and TRANSITION_WIPE_RIGHT inclusive. It tests the mapped
   * type, not instanceof TransitionFilter, so a transition class that findType does not list
   * returns false here.
   */
  public boolean hasTransition() {
    for (BaseFilter candidate : filters) {
      GlFilterType type = findType(candidate);
      if ((type.compareTo(GlFilterType.TRANSITION_BOUNCE) >= 0)
          && (type.compareTo(GlFilterType.TRANSITION_WIPE_RIGHT) <= 0)) {
        return true;
      }
    }
    return false;
  }
}
