/*
 * Measures and wires one line of widgets taken from the container's displayedWidgets array,
 * starting at firstIndex. Orientation 0 sums widths into a row and orientation 1 sums heights into
 * a column. addWidget grows the main-axis total and tracks the widget with the largest cross-axis
 * size. recalculate splits given space among match-constraint widgets and rebuilds those totals.
 * linkWidgets resets the anchors of every covered widget and then connects them to the bounding
 * anchors, to each other, and to the neighbouring line. configure lets an instance be reused with
 * new anchors and margins.
 */
package unnamed;

public final class ChainHelper
{
  public final FlowContainer container;
  /**
   * Widget with the largest cross-axis size; the other widgets align to its anchors in
   * linkWidgets.
   */
  public LayoutWidget largestWidget;
  public int maxSize;
  /**
   * For orientation 0, the sum of widths plus one horizontalGap per non-gone widget; for
   * orientation 1, the width of largestWidget.
   */
  public int width;
  public int height;
  /**
   * Index in container.displayedWidgets of the line's first widget; widgetCount consecutive
   * entries follow it.
   */
  public int firstIndex;
  public int widgetCount;
  /**
   * Number of widgets whose main-axis behavior is 3; recalculate divides space among them.
   */
  public int matchCount;
  public int orientation;
  public LayoutAnchor leftAnchor;
  public LayoutAnchor topAnchor;
  public LayoutAnchor rightAnchor;
  public LayoutAnchor bottomAnchor;
  public int measureSpec;
  public int leftMargin;
  public int topMargin;

  public int rightMargin;
  public int bottomMargin;

  public ChainHelper(FlowContainer container, int orientation, LayoutAnchor leftAnchor, LayoutAnchor topAnchor, LayoutAnchor rightAnchor, LayoutAnchor bottomAnchor, int measureSpec)
  {
    this.container = container;
    this.largestWidget = null;
    this.maxSize = 0;
    this.width = 0;
    this.height = 0;
    this.firstIndex = 0;
    this.widgetCount = 0;
    this.matchCount = 0;
    this.orientation = orientation;
    this.leftAnchor = leftAnchor;
    this.topAnchor = topAnchor;
    this.rightAnchor = rightAnchor;
    this.bottomAnchor = bottomAnchor;
    // Margins default to the container padding; configure replaces them with explicit values.
    leftMargin = container.paddingLeft;
    topMargin = container.paddingTop;
    rightMargin = container.paddingRight;
    bottomMargin = container.paddingBottom;
    this.measureSpec = measureSpec;
  }

  public final void addWidget(LayoutWidget widget)
  {
    int widthOffset;
    int heightOffset;
    int value;
    int gap;
    if (orientation == 0)
    {
      // A match-constraint widget adds no width now but is counted. Example: widths 50 and 30
      // (match) with gap 10 give width 50+10+0+10 = 70, and getWidth reports 60.
      widthOffset = container.getWidgetWidth(widget, measureSpec);
      // 3: match-constraint dimension
      if (widget.dimensionBehaviors[0] == 3)
      {
        ++matchCount;
        widthOffset = 0;
      }

      gap = container.horizontalGap;
      // 8: gone widgets take no gap
      if (widget.visibility != 8)
      {
        value = gap;
      } else
      {
        value = 0;
      }

      width += widthOffset + value;
      value = container.getWidgetHeight(widget, measureSpec);
      // The strict comparison keeps the earliest widget on ties; height follows the tallest widget
      // so far.
      if (largestWidget == null || maxSize < value)
      {
        largestWidget = widget;
        maxSize = value;
        height = value;
      }
    } else
    {
      // In a column both sizes are measured: the height feeds the running total and the width
      // competes for largestWidget.
      widthOffset = container.getWidgetWidth(widget, measureSpec);
      value = container.getWidgetHeight(widget, measureSpec);
      heightOffset = value;
      if (widget.dimensionBehaviors[1] == 3)
      {
        ++matchCount;
        heightOffset = 0;
      }

      gap = container.verticalGap;
      if (widget.visibility != 8)
      {
        value = gap;
      } else
      {
        value = 0;
      }

      height += heightOffset + value;
      if (largestWidget == null || maxSize < widthOffset)
      {
        largestWidget = widget;
        maxSize = widthOffset;
        width = widthOffset;
      }
    }
    ++widgetCount;
  }

  public final void linkWidgets(int chainIndex, boolean reversed, boolean isLastChain)
  {
    // Anchors are cleared for every covered widget before any early return, so an empty line still
    // leaves its widgets detached.
    int count = widgetCount;
    FlowContainer container = this.container;

    for (int index = 0; index < count; index++)
    {
      int widgetIndex = firstIndex + index;
      if (widgetIndex >= container.displayedWidgetsCount)
      {
        break;
      }

      LayoutWidget widget = container.displayedWidgets[widgetIndex];
      if (widget != null)
      {
        widget.resetAnchors();
      }
    }

    if (count == 0 || largestWidget == null)
    {
      return;
    }

    // True when this line is both the first and the last. In that case aligned widgets attach to
    // the bounding anchors instead of to largestWidget.
    boolean singleChain = isLastChain && chainIndex == 0;

    // Traversal indices of the first and last widgets with visibility 0; both stay -1 when none is
    // visible. They decide which neighbour links receive the outer margins as gone margins.
    int firstVisible = -1;
    int lastVisible = -1;
    for (int index = 0; index < count; index++)
    {
      int position = reversed ? count - 1 - index : index;
      int widgetIndex = firstIndex + position;
      if (widgetIndex >= container.displayedWidgetsCount)
      {
        break;
      }

      LayoutWidget widget = container.displayedWidgets[widgetIndex];
      if (widget != null && widget.visibility == 0)
      {
        if (firstVisible == -1)
        {
          firstVisible = index;
        }
        lastVisible = index;
      }
    }

    LayoutWidget first = largestWidget;
    if (orientation == 0)
    {
      first.verticalChainStyle = container.verticalStyle;
      LayoutAnchor firstBottom = first.bottom;
      LayoutAnchor firstTop = first.top;
      int margin = chainIndex > 0 ? topMargin + container.verticalGap : topMargin;
      firstTop.connect(topAnchor, margin);
      if (isLastChain)
      {
        firstBottom.connect(bottomAnchor, bottomMargin);
      }

      if (chainIndex > 0)
      {
        topAnchor.owner.bottom.connect(firstTop, 0);
      }

      // 3: baseline alignment, aligned to the first widget that has a baseline
      LayoutWidget baselineTarget;
      // Labeled block: under baseline alignment, when first has no baseline, the search keeps the
      // first widget in traversal order that has one. If the search finds none or runs past the
      // array, control falls through and first is used.
      findBaseline:
      {
        if (container.verticalAlign == 3 && !first.hasBaseline)
        {
          for (int index = 0; index < count; index++)
          {
            int position = reversed ? count - 1 - index : index;
            int widgetIndex = firstIndex + position;
            if (widgetIndex >= container.displayedWidgetsCount)
            {
              break;
            }

            baselineTarget = container.displayedWidgets[widgetIndex];
            if (baselineTarget.hasBaseline)
            {
              break findBaseline;
            }
          }
        }
        baselineTarget = first;
      }

      LayoutWidget previous = null;
      for (int index = 0; index < count; index++)
      {
        int position;
        if (reversed)
        {
          position = count - 1 - index;
        } else
        {
          position = index;
        }

        int widgetIndex = firstIndex + position;
        if (widgetIndex >= container.displayedWidgetsCount)
        {
          return;
        }

        LayoutWidget widget = container.displayedWidgets[widgetIndex];
        if (widget != null)
        {
          LayoutAnchor widgetTop = widget.top;
          LayoutAnchor widgetBottom = widget.bottom;
          LayoutAnchor widgetLeft = widget.left;
          if (index == 0)
          {
            widget.connect(widgetLeft, leftAnchor, leftMargin);
          }

          // The lowest-index widget carries the chain style and bias; when reversed it is visited
          // last. Its bias is mirrored, so 0.3 becomes 0.7. The first line (firstIndex 0) takes
          // the first* overrides when set, otherwise the last line takes the last* overrides.
          if (position == 0)
          {
            int style = container.horizontalStyle;
            float bias = container.horizontalBias;
            if (reversed)
            {
              bias = 1.0F - bias;
            }

            if (firstIndex == 0 && container.firstHorizontalStyle != -1)
            {
              style = container.firstHorizontalStyle;
              bias = container.firstHorizontalBias;
              if (reversed)
              {
                bias = 1.0F - bias;
              }
            } else if (isLastChain && container.lastHorizontalStyle != -1)
            {
              style = container.lastHorizontalStyle;
              bias = container.lastHorizontalBias;
              if (reversed)
              {
                bias = 1.0F - bias;
              }
            }

            widget.horizontalChainStyle = style;
            widget.horizontalBiasPercent = bias;
          }

          if (index == count - 1)
          {
            widget.connect(widget.right, rightAnchor, rightMargin);
          }

          if (previous != null)
          {
            LayoutAnchor previousRight = previous.right;
            // Neighbours are linked both ways to form the chain. The first visible widget's
            // leading anchor gets leftMargin as gone margin, and the widget just after the last
            // visible one sets the previous trailing anchor's gone margin to rightMargin.
            widgetLeft.connect(previousRight, container.horizontalGap);
            if (index == firstVisible)
            {
              if (widgetLeft.isConnected())
              {
                widgetLeft.goneMargin = leftMargin;
              }
            }

            previousRight.connect(widgetLeft, 0);
            if (index == lastVisible + 1)
            {
              if (previousRight.isConnected())
              {
                previousRight.goneMargin = rightMargin;
              }
            }
          }

          if (widget != first)
          {
            // Alignment 3 ties baselines when both widgets have one. Alignment 0 ties tops to
            // first, 1 ties bottoms, and any other value ties both, or uses the bounding anchors
            // for a single line.
            int align = container.verticalAlign;
            if (align == 3 && baselineTarget.hasBaseline && widget != baselineTarget && widget.hasBaseline)
            {
              widget.baseline.connect(baselineTarget.baseline, 0);
            } else if (align != 0)
            {
              if (align != 1)
              {
                if (singleChain)
                {
                  widgetTop.connect(topAnchor, topMargin);
                  widgetBottom.connect(bottomAnchor, bottomMargin);
                } else
                {
                  widgetTop.connect(firstTop, 0);
                  widgetBottom.connect(firstBottom, 0);
                }
              } else
              {
                widgetBottom.connect(firstBottom, 0);
              }
            } else
            {
              widgetTop.connect(firstTop, 0);
            }
          }

          previous = widget;
        }
      }
      return;
    }

    // Column branch: reversed mirrors sides, so the first widget's right gets leftMargin plus any
    // gap, and its left gets rightMargin on the last line.
    first.horizontalChainStyle = container.horizontalStyle;
    LayoutAnchor firstLeft = first.left;
    LayoutAnchor firstRight = first.right;
    int margin = leftMargin;
    if (chainIndex > 0)
    {
      margin += container.horizontalGap;
    }

    if (reversed)
    {
      firstRight.connect(rightAnchor, margin);
      if (isLastChain)
      {
        firstLeft.connect(leftAnchor, rightMargin);
      }

      if (chainIndex > 0)
      {
        rightAnchor.owner.left.connect(firstRight, 0);
      }
    } else
    {
      firstLeft.connect(leftAnchor, margin);
      if (isLastChain)
      {
        firstRight.connect(rightAnchor, rightMargin);
      }

      if (chainIndex > 0)
      {
        leftAnchor.owner.right.connect(firstLeft, 0);
      }
    }

    LayoutWidget previous = null;
    // Columns are always walked in index order; reversed only changes horizontal alignment, and
    // the index 0 bias is not mirrored here.
    for (int index = 0; index < count; index++)
    {
      int widgetIndex = firstIndex + index;
      if (widgetIndex >= container.displayedWidgetsCount)
      {
        return;
      }

      LayoutWidget widget = container.displayedWidgets[widgetIndex];
      if (widget != null)
      {
        LayoutAnchor widgetLeft = widget.left;
        LayoutAnchor widgetTop = widget.top;
        LayoutAnchor widgetRight = widget.right;
        if (index == 0)
        {
          widget.connect(widgetTop, topAnchor, topMargin);
          int style = container.verticalStyle;
          float bias = container.verticalBias;
          if (firstIndex == 0 && container.firstVerticalStyle != -1)
          {
            bias = container.firstVerticalBias;
            style = container.firstVerticalStyle;
          } else if (isLastChain)
          {
            if (container.lastVerticalStyle != -1)
            {
              bias = container.lastVerticalBias;
              style = container.lastVerticalStyle;
            }
          }

          widget.verticalChainStyle = style;
          widget.verticalBiasPercent = bias;
        }

        if (index == count - 1)
        {
          widget.connect(widget.bottom, bottomAnchor, bottomMargin);
        }

        if (previous != null)
        {
          LayoutAnchor previousBottom = previous.bottom;
          widgetTop.connect(previousBottom, container.verticalGap);
          if (index == firstVisible)
          {
            if (widgetTop.isConnected())
            {
              widgetTop.goneMargin = topMargin;
            }
          }

          previousBottom.connect(widgetTop, 0);
          if (index == lastVisible + 1)
          {
            if (previousBottom.isConnected())
            {
              previousBottom.goneMargin = bottomMargin;
            }
          }
        }

        if (widget != first)
        {
          // Reversed: 0 ties rights, 1 ties lefts, 2 ties both to largestWidget. Otherwise: 0 ties
          // lefts, 1 ties rights, and 2 ties both, or uses the bounding anchors for a single line.
          // Other values add no cross-axis link.
          int align = container.horizontalAlign;
          if (reversed)
          {
            if (align != 0)
            {
              if (align != 1)
              {
                if (align == 2)
                {
                  widgetLeft.connect(firstLeft, 0);
                  widgetRight.connect(firstRight, 0);
                }
              } else
              {
                widgetLeft.connect(firstLeft, 0);
              }
            } else
            {
              widgetRight.connect(firstRight, 0);
            }
          } else if (align != 0)
          {
            if (align != 1)
            {
              if (align == 2)
              {
                if (singleChain)
                {
                  widgetLeft.connect(leftAnchor, leftMargin);
                  widgetRight.connect(rightAnchor, rightMargin);
                } else
                {
                  widgetLeft.connect(firstLeft, 0);
                  widgetRight.connect(firstRight, 0);
                }
              }
            } else
            {
              widgetRight.connect(firstRight, 0);
            }
          } else
          {
            widgetLeft.connect(firstLeft, 0);
          }
        }

        previous = widget;
      }
    }
  }

  public final int getHeight()
  {
    int result = height;
    if (orientation == 1)
    {
      // Drops the trailing gap counted by addWidget. Example: heights 40 and 50 with gap 8 give
      // height 106, returned as 98.
      result = height - container.verticalGap;
    }

    return result;
  }

  public final int getWidth()
  {
    int result = width;
    // Same trailing-gap removal for rows.
    if (orientation == 0)
      result = width - container.horizontalGap;

    return result;
  }

  public final void recalculate(int size)
  {
    // With no match-constraint widgets the totals from addWidget stay unchanged.
    if (matchCount == 0)
      return;

    int count = this.widgetCount;
    // Integer division: size 100 over 3 match widgets gives 33 each, leaving 1 unassigned.
    int share = size / matchCount;

    for (int index = 0; index < count; ++index)
    {
      int widgetIndex = firstIndex + index;
      if (widgetIndex >= container.displayedWidgetsCount)
      {
        break;
      }

      LayoutWidget widget = container.displayedWidgets[widgetIndex];
      if (orientation == 0)
      {
        if (widget != null)
        {
          int[] behaviors = widget.dimensionBehaviors;
          if (behaviors[0] == 3 && widget.matchConstraintDefaultWidth == 0)
          {
            // Only widgets whose matchConstraintDefaultWidth is 0 are remeasured, with behavior 1
            // and the share; the height keeps its current behavior and size.
            container.measure(1, share, behaviors[1], widget.getHeight(), widget);
          }
        }
      } else if (widget != null)
      {
        int[] behaviors = widget.dimensionBehaviors;
        if (behaviors[1] == 3 && widget.matchConstraintDefaultHeight == 0)
        {
          container.measure(behaviors[0], widget.getWidth(), 1, share, widget);
        }
      }
    }

    // Totals are rebuilt from scratch so they include the new measurements. In a row, the width
    // comes straight from widget.getWidth() after remeasuring.
    width = 0;
    height = 0;
    largestWidget = null;
    maxSize = 0;
    count = widgetCount;

    for (int index = 0; index < count; ++index)
    {
      int widgetIndex = firstIndex + index;
      if (widgetIndex >= container.displayedWidgetsCount)
      {
        return;
      }

      LayoutWidget widget = container.displayedWidgets[widgetIndex];
      if (orientation == 0)
      {
        int widgetWidth = widget.getWidth();
        int gap = container.horizontalGap;
        if (widget.visibility == 8)
        {
          gap = 0;
        }

        width = widgetWidth + gap + width;
        int widgetHeight = container.getWidgetHeight(widget, measureSpec);
        if (largestWidget == null || maxSize < widgetHeight)
        {
          largestWidget = widget;
          maxSize = widgetHeight;
          height = widgetHeight;
        }
      } else
      {
        int widgetWidth = container.getWidgetWidth(widget, measureSpec);
        int widgetHeight = container.getWidgetHeight(widget, measureSpec);
        int gap = container.verticalGap;
        if (widget.visibility == 8)
        {
          gap = 0;
        }

        height = widgetHeight + gap + height;
        if (largestWidget == null || maxSize < widgetWidth)
        {
          largestWidget = widget;
          maxSize = widgetWidth;
          width = widgetWidth;
        }
      }
    }
  }

  public final void configure(int orientation, LayoutAnchor leftAnchor, LayoutAnchor topAnchor, LayoutAnchor rightAnchor, LayoutAnchor bottomAnchor, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int measureSpec)
  {
    // Resets everything the constructor set except container. Accumulated sizes, counts and
    // firstIndex are left as they are.
    this.orientation = orientation;
    this.leftAnchor = leftAnchor;
    this.topAnchor = topAnchor;
    this.rightAnchor = rightAnchor;
    this.bottomAnchor = bottomAnchor;
    this.leftMargin = leftMargin;
    this.topMargin = topMargin;
    this.rightMargin = rightMargin;
    this.bottomMargin = bottomMargin;
    this.measureSpec = measureSpec;
  }
}
