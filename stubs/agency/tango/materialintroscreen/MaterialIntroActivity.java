/*
 * Stand-in for the material-intro-screen library's MaterialIntroActivity, which no registry serves
 * here: shows the added slides one at a time on their background colour, with a button in the
 * slide's buttons colour that moves on only while the slide allows it, and finishes after the last
 * slide through onLastSlidePassed().
 */
package agency.tango.materialintroscreen;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows added slides one at a time above a single button: the first addSlide shows slide 0, then
 * the button toasts the slide's error, advances, or calls onLastSlidePassed() and finishes. Slides
 * change only through this button, with no swiping as in the library's pager.
 */
public class MaterialIntroActivity extends AppCompatActivity
{
    private final List<SlideFragment> slides = new ArrayList<>();
    private int position = -1;
    private LinearLayout layout;
    private FrameLayout slideHolder;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        slideHolder = new FrameLayout(this);
        slideHolder.setId(View.generateViewId());
        layout.addView(slideHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        nextButton = new Button(this);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                moveFurther();
            }
        });
        layout.addView(nextButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    public void addSlide(SlideFragment slide)
    {
        slides.add(slide);
        if(position < 0) showSlide(0);
    }

    /** Called once the last slide is passed, just before the intro finishes. */
    public void onLastSlidePassed()
    {
    }

    private void showSlide(int index)
    {
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(slideHolder.getId(), slide).commitNow();
        layout.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        nextButton.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        nextButton.setText(index == slides.size() - 1 ? "Done" : "Next");
    }

    private void moveFurther()
    {
        SlideFragment slide = slides.get(position);
        if(!slide.canMoveFurther())
        {
            Toast.makeText(this, slide.cantMoveFurtherErrorMessage(), Toast.LENGTH_SHORT).show();
        }
        else if(position < slides.size() - 1)
        {
            showSlide(position + 1);
        }
        else
        {
            onLastSlidePassed();
            finish();
        }
    }
}
