/*
 * Hosts four audio settings pages (music, micA, echo, reverb) in a pager that cannot be swiped and
 * is driven by a tab bar. Its shared buttons are forwarded to the page of the selected tab. init
 * fills the page list and the title list in the same order, so index i of fragmentLists, titleList
 * and the tabs all mean the same page. The echo page is third even though its field is declared
 * after reverb. show refreshes every page and copies the current page title to MainActivity, and
 * tab selection keeps that title in step.
 */
package com.zennobex.dk206m_zennobex.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.zennobex.dk206_view.View.BaseFragment;
import com.zennobex.dk206_view.View.NoScrollViewPager;
import com.zennobex.dk206m_zennobex.MainActivity;
import com.zennobex.dk206m_zennobex.R;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFragment extends BaseFragment {
    private View view = null;

    /**
     *tabLayout的标题名称
     */
    private List<String> titleList = new ArrayList<>();

    /**
     * 存放Fragment
     */
    private List<BaseFragment> fragmentLists = new ArrayList<>();
    private MyFragmentAdapter adapter;
    private TabLayout tabLayout;
    private NoScrollViewPager viewPager;
    /**
     * The pages are created once with this fragment and reused by the adapter, so updateUi can
     * reach them before their views exist. EchoFragment's updateUi, for one, returns early in that
     * case.
     */
    private MusicFragment musicFragment = new MusicFragment();
    private MicAFragment micAFragment = new MicAFragment();
    private ReverbFragment reverbFragment = new ReverbFragment();
    private EchoFragment echoFragment =new EchoFragment();
    private Button moreSetBtn;
    private MainActivity mainActivity;


    @Override
    public void show() {
        updateUi();
        // mainActivity is assigned only here. Until show runs, tab selection leaves the title
        // alone and the system button finds a null reference.
        mainActivity = (MainActivity) getActivity();
        if(mainActivity !=null) {
            mainActivity.setTitle(titleList.get(viewPager.getCurrentItem()));
        }
    }

    @Override
    public void hide() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_advanced, container, false);
        init(view);
        return view;
    }

    @Override
    public void onDestroy() {
        tabLayout.clearOnTabSelectedListeners();
        super.onDestroy();
    }

    /**
     * 初始化
     */
    public void init(View view){

        fragmentLists.add(musicFragment);
        fragmentLists.add(micAFragment);
        fragmentLists.add(echoFragment);
        fragmentLists.add(reverbFragment);

        // Titles must be added in the same order as the pages, because both lists are indexed by
        // tab position.
        titleList.add(getActivity().getResources().getString(R.string.music));
        titleList.add(getActivity().getResources().getString(R.string.micA));
        titleList.add(getActivity().getResources().getString(R.string.echo));
        titleList.add(getActivity().getResources().getString(R.string.reverb));

        viewPager = view.findViewById(R.id.vp_contains);

        adapter = new MyFragmentAdapter(getFragmentManager());

        viewPager.setNoScroll(true);
        // A limit of 10 exceeds the four pages, so every page stays built once created and keeps
        // its state while another tab is shown.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setAdapter(adapter);


        tabLayout = view.findViewById(R.id.tl_bottom);

        // The adapter supplies no page titles, so setupWithViewPager builds untitled tabs and the
        // loop below names them from titleList.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        tabLayout.setupWithViewPager(viewPager);

        for(int i = 0; i< titleList.size() ; i++){
            tabLayout.getTabAt(i).setText(titleList.get(i));
        }

        view.findViewById(R.id.btn_eqPass).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_reset).setOnClickListener(onClickListener);
        moreSetBtn = view.findViewById(R.id.btn_moreSet);
        moreSetBtn.setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_system).setOnClickListener(onClickListener);
    }

    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(@NonNull TabLayout.Tab tab) {
            int position = tab.getPosition();
            // The bound is the pager's count of attached child views rather than the adapter's
            // page count. A selection at or beyond that count changes nothing.
            if(position<viewPager.getChildCount()){
                viewPager.setCurrentItem(position);
                if (mainActivity !=null) {
                    mainActivity.setTitle(titleList.get(position));
                }

                // Every accepted tab change puts selector_btn3 back as the more-settings button
                // background.
                moreSetBtn.setBackgroundResource(R.drawable.selector_btn3);

            }
        }

        @Override
        public void onTabUnselected(@NonNull TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(@NonNull TabLayout.Tab tab) {

        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_eqPass:
                    // These buttons act on whichever page matches the selected tab. This works
                    // only because fragmentLists is in tab order.
                    fragmentLists.get(tabLayout.getSelectedTabPosition()).eqPass();
                    break;
                case R.id.btn_reset:
                    fragmentLists.get(tabLayout.getSelectedTabPosition()).reset();
                    break;
                case R.id.btn_moreSet:
                    fragmentLists.get(tabLayout.getSelectedTabPosition()).moreSet();
                    break;
                case R.id.btn_system:
                    // Depends on show having run first, since mainActivity is set nowhere else.
                    mainActivity.showSystemFragment();
                    break;
            }
        }
    };

    /**
     * ViewPager的适配器
     */
    public class MyFragmentAdapter extends FragmentPagerAdapter {
        public MyFragmentAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Returns the same pre-built instance each time, so the pager never creates fresh
            // pages.
            return fragmentLists.get(position);
        }
        @Override
        public int getCount() {
            return fragmentLists.size();
        }
    }

    @Override
    public void updateUi() {
        musicFragment.updateUi();
        micAFragment.updateUi();
        reverbFragment.updateUi();
        echoFragment.updateUi();
    }
}
