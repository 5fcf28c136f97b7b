/*
 * Picks the banner content that best suits a maximum width and height. One pass over the contents
 * keeps the tightest content fitting both dimensions and, per dimension, the tightest fit and the
 * smallest overflow. A content fitting both wins; otherwise each dimension chooses between its fit
 * and its overflow, and the dimension with the smaller gap decides. A null or empty content list
 * yields null.
 */
package com.raldelio.ondagocommon.ui.banner.content;

import com.raldelio.ondagocommon.model.Banner;
import com.raldelio.ondagocommon.model.BannerContent;

import java.util.List;

public class BySizeBannerCarouselContentChooser implements BannerCarouselContentChooser {

    @Override
    public BannerContent chooseContent(Banner banner, String contentName,
                                       String contentType, int maxWidth, int maxHeight) {
        // Smallest remaining space, shared by full matches and single-dimension fits
        BannerContent bestMatch = null;
        int bestScoreWidth = Integer.MAX_VALUE;
        int bestScoreHeight = Integer.MAX_VALUE;

        // Set only for contents that fit this dimension but overflow the other.
        BannerContent bestWidthMatch = null;
        BannerContent bestHeightMatch = null;

        // Smallest overflow for contents larger than the desired size
        BannerContent bestAlternateWidthMatch = null;
        // Overflow is kept as a positive amount: width 320 against a maximum of 300 stores 20.
        int bestAlternateScoreWidth = Integer.MAX_VALUE;
        BannerContent bestAlternateHeightMatch = null;
        int bestAlternateScoreHeight = Integer.MAX_VALUE;

        List<BannerContent> bannerContents = banner.getContent();
        if(bannerContents!=null)
        {
            for(BannerContent bannerContent : banner.getContent())
            {

                int cWidth = bannerContent.getWidthInPixels();
                int cHeight = bannerContent.getHeightInPixels();
                // A size of zero or less scores MAX_VALUE in that dimension. That counts as
                // fitting, so a content with neither size set wins only if no other one fits both.
                int cScoreWidth = Integer.MAX_VALUE;
                int cScoreHeight = Integer.MAX_VALUE;

                // Score is the room left: maximum 300 and width 250 give 50; a negative score is
                // the overflow.
                if(cWidth>0)
                {
                    cScoreWidth = maxWidth - cWidth;
                }

                if(cHeight>0)
                {
                    cScoreHeight = maxHeight - cHeight;
                }

                if(cScoreWidth>=0 && cScoreHeight>=0)
                {
                    // Full match of desired size
                    if(bestMatch==null || cScoreWidth<bestScoreWidth || cScoreHeight<bestScoreHeight) {
                        bestMatch = bannerContent;
                        bestScoreWidth = cScoreWidth;
                        bestScoreHeight = cScoreHeight;
                    }
                } else{
                    // Alternate match
                    if(cScoreWidth>=0)
                    {
                        // bestScoreWidth is shared, so a partial fit must also beat the width room
                        // of every earlier fit.
                        if(cScoreWidth<bestScoreWidth)
                        {
                            bestScoreWidth=cScoreWidth;
                            bestWidthMatch=bannerContent;
                        }
                    } else if(cScoreWidth<0)
                    {
                        if(Math.abs(cScoreWidth)<bestAlternateScoreWidth)
                        {
                            bestAlternateScoreWidth=Math.abs(cScoreWidth);
                            bestAlternateWidthMatch=bannerContent;
                        }
                    }

                    if(cScoreHeight<0)
                    {
                        if(Math.abs(cScoreHeight)<bestAlternateScoreHeight)
                        {
                            bestAlternateScoreHeight=Math.abs(cScoreHeight);
                            bestAlternateHeightMatch=bannerContent;
                        }
                    } else if(cScoreHeight>=0)
                    {
                        if(cScoreHeight<bestScoreHeight)
                        {
                            bestScoreHeight=cScoreHeight;
                            bestHeightMatch=bannerContent;
                        }
                    }
                }
            }
        }

        // Per-dimension candidates matter only when no content fits both dimensions.
        if(bestMatch!=null)
        {
            return bestMatch;
        }

        BannerContent widthMatch = bestAlternateWidthMatch;
        int widthScore = bestAlternateScoreWidth;
        // The overflow wins only if strictly smaller than the best fit's room: widths 320 and 250
        // against 300 compare 20 with 50 and keep the 320-wide content.
        if(bestAlternateScoreWidth>=bestScoreWidth || bestAlternateWidthMatch==null)
        {
            widthMatch = bestWidthMatch;
            widthScore = bestScoreWidth;
        }

        BannerContent heightMatch = bestAlternateHeightMatch;
        int heightScore = bestAlternateScoreHeight;
        if(bestAlternateScoreHeight>=bestScoreHeight || bestAlternateHeightMatch==null)
        {
            heightMatch = bestHeightMatch;
            heightScore = bestScoreHeight;
        }

        // Smaller gap wins: a 20 width gap beats a 60 height gap, returning the width candidate.
        if(widthScore<heightScore && widthMatch!=null)
        {
            return widthMatch;
        } else if(heightScore<widthScore && heightMatch!=null)
        {
            return heightMatch;
        }

        // On equal gaps, or when the winning side has no candidate, width is preferred;
        // heightMatch may still be null.
        if(widthMatch!=null)
        {
            return widthMatch;
        }

        return heightMatch;
    }
}
