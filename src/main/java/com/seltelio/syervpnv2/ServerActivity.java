/*
 * Shows a scrollable list of region rows and returns the user's pick to the launching screen as an
 * activity result. onCreate first sets up the window and the status bar spacer. It then looks up
 * every row view by ID and gives each one a click listener that packs fixed extras into an Intent,
 * calls setResult with code 310 and finishes. Some rows first require UserConfig.grade to equal
 * "A1000"; for any other grade permiss_NoGet shows a dialog and the screen stays open. The
 * page_count field is shared by the back arrow and the hardware back key to choose between
 * finishing and re-showing the server_postion view, while setScreen and px2dp only print the
 * screen width in dp.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;

/**
 * Meant to be started for a result. Each row click, including the default row, ends with
 * setResult(310, ...) followed by finish(), so the caller reads the choice from the returned
 * Intent's extras. Back actions finish without setting a result.
 */
public class ServerActivity extends AppCompatActivity {
    /**
     * One field per view in the list layout, each filled by findViewById in onCreate after
     * setContentView. Before setContentView the lookups would find no views. Most of them are
     * selectable rows; server_bare is read for its height, server_postion is shown and hidden, and
     * asia1 is only looked up.
     */
    private LinearLayoutCompat usa_server, japan_server, mao_server, russian_server, thi_server, hk_server, server_bare,
            def_server, eng_server, nel_server, tur_server, chie_server, swe_server, fra_server, aus_server, basi_server,
            mex_server, aue_server, tw_server, gen_server, swi_server, dmk_server, cad_server, ity_server,
            isa_server, kir_server, beg_server, ukr_server, nir_server, ata_server, may_server, ptg_server,
            ial_server, ind_server, phi_server, pol_server, soa_server, egy_server, arg_server, spo_server, est_server,
            vims_server, lsr_server, spa_server, now_server, gee_server, server_postion, asia1;
    private ArrayList<ServerHost> serverHosts;
    /**
     * Navigation state read by the back arrow and by onKeyDown. With 1 the back action finishes
     * the activity; otherwise it re-shows server_postion and sets the value back to 1. It starts
     * at 1, and the search button also sets it to 1.
     */
    private int page_count = 1;
    private ScrollView server_scroll;
    private AppCompatImageView goback, search;
    private int win_wid;
    /**
     * Display height in pixels as reported by DisplayMetrics, set once in onCreate and used as the
     * base for the server_scroll height.
     */
    private int win_hei;
    /**
     * Read once in onCreate and subtracted from the window height when sizing the server_scroll scroll
     * view.
     */
    private int server_bar_height = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置窗口背景
        Drawable backdrop = getDrawable(R.drawable.enter_server);
        getWindow().setBackgroundDrawable(backdrop);
        setContentView(R.layout.activity_server);
        // Only on API 35 and up is the layout drawn under the system bars. There the top spacer
        // view is resized to the status bar inset so that list content starts below the status
        // bar. On older versions the window fits system windows as usual, and the spacer keeps the
        // height the layout gives it.
        if (Build.VERSION.SDK_INT >= 35) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            View topbar = findViewById(R.id.server_bars_top);
            // The listener runs on each insets dispatch, not just once, so the spacer follows the
            // current status bar height. For example, a 96 px top inset makes the spacer 96 px
            // tall. The insets are returned unconsumed so that other views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(topbar, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = systemBars.top; // 使用动态状态栏高度
                v.setLayoutParams(layoutParams);
                return insets;
            });
            // 设置状态栏图标为浅色
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), decorView);
            // With a null controller the status bar icons keep their default look, and the rest of
            // onCreate carries on.
            if (insetsController != null) {
                insetsController.setAppearanceLightStatusBars(false);
            }
        }
        // Reads the full display size in pixels through the deprecated
        // getDefaultDisplay().getMetrics path; setScreen uses the same path again.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        win_wid = dm.widthPixels;
        win_hei = dm.heightPixels;

        server_bare = findViewById(R.id.server_list_bar);
        tw_server = findViewById(R.id.select_taiwan);
        may_server = findViewById(R.id.select_mayss);
        mao_server = findViewById(R.id.select_mao);
        thi_server = findViewById(R.id.select_vnds);
        // Taken from the layout params before any layout pass has run. It is the height the layout
        // declares for server_list_bar, not a measured height, and it depends on server_bare
        // having been found on the line above.
        server_bar_height = server_bare.getLayoutParams().height;
        def_server = findViewById(R.id.def_connert_server);
        mex_server = findViewById(R.id.select_moxige);
        gee_server = findViewById(R.id.select_geer);
        dmk_server = findViewById(R.id.select_dmk);
        ptg_server = findViewById(R.id.select_ptg);
        beg_server = findViewById(R.id.select_belinshi);
        server_scroll = findViewById(R.id.server_scroll);
        goback = findViewById(R.id.server_list_goback);
        search = findViewById(R.id.server_list_search);
        kir_server = findViewById(R.id.select_kir);
        japan_server = findViewById(R.id.select_japan);
        hk_server = findViewById(R.id.select_hk);
        eng_server = findViewById(R.id.select_eng);
        nel_server = findViewById(R.id.select_nel);
        tur_server = findViewById(R.id.select_turkey);
        spo_server = findViewById(R.id.select_spo);
        spa_server = findViewById(R.id.select_sby);
        thi_server = findViewById(R.id.select_vnds);
        chie_server = findViewById(R.id.chie_select);
        swe_server = findViewById(R.id.select_ruidan);
        soa_server = findViewById(R.id.select_naefe);
        pol_server = findViewById(R.id.select_bolan);
        ind_server = findViewById(R.id.select_ind);
        lsr_server = findViewById(R.id.select_yiseli);
        now_server = findViewById(R.id.select_nuows);
        egy_server = findViewById(R.id.select_aije);
        aue_server = findViewById(R.id.select_alinqiu);
        phi_server = findViewById(R.id.select_feilubin);
        fra_server = findViewById(R.id.select_fra);
        isa_server = findViewById(R.id.select_ydnxy1);
        usa_server = findViewById(R.id.select_usa);
        aus_server = findViewById(R.id.select_aus);
        gen_server = findViewById(R.id.select_gen);
        est_server = findViewById(R.id.select_est);
        swi_server = findViewById(R.id.select_swi);
        cad_server = findViewById(R.id.select_canada);
        arg_server = findViewById(R.id.arg_select);
        basi_server = findViewById(R.id.basi_select);
        asia1 = findViewById(R.id.asia_l1);
        ity_server = findViewById(R.id.select_iily);
        vims_server = findViewById(R.id.select_vimeen);
        ata_server = findViewById(R.id.select_audli);
        ial_server = findViewById(R.id.select_irela);
        ukr_server = findViewById(R.id.select_ukrs);
        nir_server = findViewById(R.id.select_nirlya);
        // This first listener on the Indonesia row has no grade check. The same row is given a
        // second listener further down, and a View keeps only the last click listener set on it,
        // so the gated version is the one that runs.
        isa_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                // "server" is put as the int 1, so the receiver has to read it with an int getter.
                // "mm" carries the row's display label and "reg" its short region code.
                it.putExtra("server", 1);
                it.putExtra("mm", "印度尼西亚");
                it.putExtra("reg", "isa");
                // "host" and "id" get the same literal values on every region row, so only "mm"
                // and "reg" tell those rows apart.
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                // All row clicks share result code 310, so the caller has to use "reg" to tell
                // them apart. setResult has to come before finish(), because the result is
                // delivered as the activity finishes; a result set afterwards would not reach the
                // caller.
                setResult(310, it);
                finish();}});
        gee_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gated row: the result is returned only when UserConfig.grade equals "A1000", and
                // grade must be non-null here since equals is called on it. For example, grade
                // "A1000" returns reg "gree". Any other grade opens the membership dialog and
                // leaves this screen open with no result set.
                if (UserConfig.grade.equals("A1000")) {
                    // The Intent names ConnertActivity but is never started from here. It only
                    // carries the extras back to the caller through setResult.
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "希腊");
                    it.putExtra("reg", "gree");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                } else {
                    permiss_NoGet();
                }
            }
        });

        // Same gate and same extras layout as the row above, with its own label and reg code. The
        // dmk, ptg, nir, beg and ukr rows all follow this pattern.
        dmk_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "丹麦");
                it.putExtra("reg", "dmk");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        ptg_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "葡萄牙");
                it.putExtra("reg", "ptg");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        nir_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "尼日利亚");
                it.putExtra("reg", "nry");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        beg_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "比利时");
                it.putExtra("reg", "beg");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        ukr_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "乌克兰");
                it.putExtra("reg", "ukr");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        // Not gated: any grade, including one other than "A1000", gets this row's result straight
        // away.
        ial_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "爱尔兰");
                it.putExtra("reg", "ial");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        // Hidden before its listener is attached, and nothing later in onCreate makes it visible.
        // Its click handler can only fire if the row is shown again.
        mao_server.setVisibility(View.GONE);
        mao_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "澳门");
                    it.putExtra("reg", "mao");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        // The ata, vims, swe and ity rows that follow all check the grade before building the
        // result. The Thai row after them does not.
        ata_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "奥地利");
                    it.putExtra("reg", "ata");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        vims_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "越南");
                    it.putExtra("reg", "vim");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        swe_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "瑞典");
                it.putExtra("reg", "swe");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        ity_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "意大利");
                    it.putExtra("reg", "ity");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}
            }
        });
        // Open to every grade. thi_server was looked up with the same ID earlier in onCreate, so
        // this listener sits on that one view.
        thi_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "泰国");
                it.putExtra("reg", "tha");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        // Looked up here, right before its listener is set, rather than with the other rows. The
        // lookup must stay above setOnClickListener, or the field would still be null at that
        // call.
        russian_server = findViewById(R.id.select_russian);
        russian_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "俄罗斯");
                    it.putExtra("reg", "rus");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        chie_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "智利");
                    it.putExtra("reg", "chie");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        // The Philippines row has no grade check.
        phi_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "菲律宾");
                it.putExtra("reg", "phi");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();
            }
        });
        // soa, pol and egy are gated the same way. The spa, lsr and ind rows after them are open
        // to every grade.
        soa_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "南非");
                    it.putExtra("reg", "soa");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        pol_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "波兰");
                    it.putExtra("reg", "pol");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        egy_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "埃及");
                    it.putExtra("reg", "egy");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}
            }
        });
        spa_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "西班牙");
                it.putExtra("reg", "spa");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        lsr_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "以色列");
                it.putExtra("reg", "isr");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        ind_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "印度");
                it.putExtra("reg", "ind");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        // now, arg, mex and basi all require grade "A1000" and otherwise fall through to
        // permiss_NoGet.
        now_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "挪威");
                    it.putExtra("reg", "now");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}

            }
        });
        arg_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "阿根廷");
                    it.putExtra("reg", "arg");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}
            }
        });
        mex_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "墨西哥");
                    it.putExtra("reg", "mex");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}
            }
        });
        basi_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "巴西");
                    it.putExtra("reg", "bra");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }

            }
        });
        // The aue, hk, kir and japan rows below have no grade check, so they return a result for
        // any grade.
        aue_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "阿联酋");
                it.putExtra("reg", "uae");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        hk_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "香港");
                it.putExtra("reg", "hk");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        kir_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "韩国");
                it.putExtra("reg", "kir");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        japan_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "日本");
                it.putExtra("reg", "jp");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        // eng and nel are gated. The tw row after them is not.
        eng_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "英国");
                it.putExtra("reg", "eng");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        nel_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "荷兰");
                it.putExtra("reg", "nel");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}}
        });
        tw_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "台湾");
                it.putExtra("reg", "tw");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();
            }
        });
        fra_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "法国");
                it.putExtra("reg", "fra");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
                else {permiss_NoGet();}
            }
        });
        // Replaces the ungated listener set on this same row near the start of onCreate, so from
        // here on the Indonesia row requires grade "A1000".
        isa_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "印度尼西亚");
                it.putExtra("reg", "isa");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        // cad is gated, while the may and tur rows after it are open to every grade.
        cad_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {if (UserConfig.grade.equals("A1000")) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "加拿大");
                it.putExtra("reg", "cad");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}else {permiss_NoGet();}
            }
        });
        may_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "马来西亚");
                it.putExtra("reg", "may");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        tur_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "土耳其");
                it.putExtra("reg", "tur");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();
            }
        });
        // swi, gen and est require grade "A1000". The usa row after them does not.
        swi_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "瑞士");
                    it.putExtra("reg", "swi");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        gen_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "德国");
                    it.putExtra("reg", "gen");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {permiss_NoGet();}
            }
        });
        est_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "爱沙尼亚");
                    it.putExtra("reg", "est");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        usa_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "美国");
                it.putExtra("reg", "usa");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        // aus is gated. spo, the last region row, is open to every grade.
        aus_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserConfig.grade.equals("A1000")) {
                    Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                    it.putExtra("server", 1);
                    it.putExtra("mm", "澳大利亚");
                    it.putExtra("reg", "aus");
                    it.putExtra("host", "host");
                    it.putExtra("id", "node_id");
                    setResult(310, it);
                    finish();
                }else {
                    permiss_NoGet();
                }
            }
        });
        spo_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("server", 1);
                it.putExtra("mm", "新加坡");
                it.putExtra("reg", "spo");
                it.putExtra("host", "host");
                it.putExtra("id", "node_id");
                setResult(310, it);
                finish();}
        });
        server_postion = findViewById(R.id.server_position);
        // Hidden here and made visible again near the end of onCreate, so the screen still opens
        // with it showing. The search button and both back handlers show it again as well.
        server_postion.setVisibility(View.GONE);
        // Search does not filter the rows. It only shows server_postion and sets page_count back
        // to 1.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                server_postion.setVisibility(View.VISIBLE);
                page_count = 1;
            }
        });
        // Works the same as the Back branch in onKeyDown. On page 1 it finishes without calling
        // setResult, so the caller receives the default canceled result with no data.
        goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (page_count) {
                    case 1:
                        finish();
                        break;
                    case 2:
                        page_count = 1;
                        server_postion.setVisibility(View.VISIBLE);
                        break;
                    // Any page_count other than 1 or 2 makes the arrow do nothing, whereas
                    // onKeyDown treats every value other than 1 like 2.
                    default:
                        break;
                }
            }
        });
        serverHosts = new ArrayList<ServerHost>();
        // Default row: it returns reg "default", id "0" and an empty "mm". Unlike the region rows
        // it puts no "server" or "host" extra and has no grade check.
        def_server.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(ServerActivity.this, ConnertActivity.class);
                it.putExtra("mm", "");
                it.putExtra("reg", "default");
                it.putExtra("id", "0");
                setResult(310, it);
                finish();
            }
        });
        // Made visible after the earlier GONE, so the state at the end of onCreate is visible
        // whatever the lines in between did.
        server_postion.setVisibility(View.VISIBLE);
        // The scroll view gets the display height minus the top bar height. For example, win_hei
        // 2400 and server_bar_height 180 give a 2220 px scroll view. Because this is the raw
        // display height, the result does not subtract the system bars; the width is forced to
        // MATCH_PARENT.
        ViewGroup.LayoutParams params = server_scroll.getLayoutParams();
        params.height = win_hei - server_bar_height;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        server_scroll.setLayoutParams(params);
        // Only prints the screen width in dp and leaves the layout unchanged.
        setScreen();
    }
    /**
     * Called when a gated row is tapped while UserConfig.grade is not "A1000". Each tap builds a
     * new dialog whose title and message say a higher membership is needed. Its single button only
     * dismisses the dialog, so no result is set and the user can still pick another row.
     */
    private void permiss_NoGet () {
        BlueAlertDialog problem = new BlueAlertDialog(ServerActivity.this, R.style.BlueAlertDialog);
        problem.setAlertTitle("会员提示");
        problem.setAlertMessage("选择此地区节点需超级会员权限");
        problem.setCancelable(true);
        problem.setKnowListener("知道了", new BlueAlertDialog.onKnowOnclickListener() {
            @Override
            public void onKnow() {
                problem.dismiss();
            }
        });
        // The dialog is shown over the list without finishing the activity, so the row list is
        // still there once it is dismissed.
        problem.show();
    }
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                // Unlike the arrow's switch, any value other than 1, not just 2, takes the reset
                // branch.
                if (page_count == 1) {
                    finish();
                } else {
                    server_postion.setVisibility(View.VISIBLE);
                    page_count = 1;
                }
                break;

        }
        // Back is handled here; every other key, such as volume, goes to the default Activity
        // handling.
        return keycode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keycode, event);
    }

    /**
     * 获取手机屏幕dp
     */
    @SuppressWarnings("deprecation")
    private void setScreen() {
        // Reads the display metrics again rather than reusing win_wid. Each px2dp call also prints
        // its own line. For a 1080 px width at density 2.75, the log gets the px2dp line with 393,
        // then the width line with 393, then the px2dp line again.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;// 宽度
        int height = dm.heightPixels;// 高度
        System.out.println("DP宽度:" + px2dp(this, width));
        px2dp(this, width);
    }

    /**
     * 将px值转换为dp值
     */
    public static int px2dp(Context context, float pxValue) {
        // density is pixels per dp, for example 2.75 on a 440 dpi screen. Adding 0.5 before the
        // int cast rounds to the nearest whole dp: 1080 / 2.75 = 392.7, plus 0.5 is 393.2, which
        // casts to 393. The cast truncates toward zero, so negative inputs are not rounded the
        // same way.
        float scale = context.getResources().getDisplayMetrics().density;
        int dp = (int) (pxValue / scale + 0.5f);
        System.out.println("高度(dp)--" + dp);
        return dp;
    }

}
