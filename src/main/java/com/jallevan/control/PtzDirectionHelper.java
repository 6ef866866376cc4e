/*
 * Touch helpers built on shared AppState. getRegion sorts a point into one of four quadrants of
 * the view, and adjustX and adjustY add drag offsets to the shared pan offsets only in the
 * directions the current edge flags allow.
 */
package com.jallevan.control;

public class PtzDirectionHelper
{
    // Returns the quadrant (0..3) of the point; width and height swap roles when AppState.isLandscape is set
    public int getRegion(float x, float y, int width, int height)
    {
        int direction = 0;
        if(AppState.isLandscape)
        {
            // In landscape, x is halved against height and y against width. For example, with
            // width 480 and height 800, the point x 500, y 100 falls in region 1.
            if (x > 0 && x < (height/2) && y > 0 && y < (width/2))
            {
                direction = 0;
            }
            else if(x >= (height/2) && x < height && y > 0 && y < (width/2))
            {
                direction = 1;
            }
            else if (x > 0 && x < (height/2) && y >= (width/2) && y < width)
            {
                direction = 2;
            }
            else if(x >= (height/2) && x < height && y >= (width/2) && y < width)
            {
                direction = 3;
            }
        }
        else
        {
            if (x > 0 && x < (width/2) && y > 0 && y < (height/2))
            {
                direction = 0;
            }
            else if(x >= (width/2) && x < width && y > 0 && y < (height/2))
            {
                direction = 1;
            }
            else if (x > 0 && x < (width/2) && y >= (height/2) && y < height)
            {
                direction = 2;
            }
            else if(x >= (width/2) && x < width && y >= (height/2) && y < height)
            {
                direction = 3;
            }
        }
        // Points on the x=0 or y=0 line, or outside the bounds, match no branch and return 0, the
        // same value as the top-left quadrant.
        return direction;
    }

    /**
     * panEdgeX 0 accepts any offset, 1 only negative offsets and 2 only positive ones. Any
     * other panEdgeX leaves panOffsetX unchanged.
     */
    public void adjustX(float offsetX)
    {
        // For example, with panEdgeX 1 a drag of +5 is dropped, while a drag of -5 moves
        // panOffsetX from 10 to 5.
        switch (AppState.panEdgeX)
        {
            case 0:
            {
                AppState.panOffsetX += offsetX;
                break;
            }
            case 1:
            {
                if (offsetX < 0)
                {
                    AppState.panOffsetX += offsetX;
                }
                break;
            }
            case 2:
            {
                if (offsetX > 0)
                {
                    AppState.panOffsetX += offsetX;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same rule as adjustX, keyed on panEdgeY and applied to panOffsetY.
     */
    public void adjustY(float offsetY)
    {
        // For example, with panEdgeY 2 an offset of -3 is ignored, while +3 is added.
        switch (AppState.panEdgeY)
        {
            case 0:
            {
                AppState.panOffsetY += offsetY;
                break;
            }
            case 1:
            {
                if (offsetY < 0)
                {
                    AppState.panOffsetY += offsetY;
                }
                break;
            }
            case 2:
            {
                if (offsetY > 0)
                {
                    AppState.panOffsetY += offsetY;
                }
                break;
            }
            default:
                break;
        }
    }
}
