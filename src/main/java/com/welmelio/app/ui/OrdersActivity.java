/*
 * An Android screen that lists orders from a web service, with a collapsible filter panel for
 * shop, menu, date range, status, type and dispatcher. Each filter choice is kept as an IdName
 * field and turned into a request parameter by getIndex, searchOrders sends the request, and
 * parseJson fills the shared order list and advances pageNo. Shop, menu and dispatcher choices are
 * loaded over the network through AsyncNetworkTask subclasses whenever their cached list is null
 * or empty, then offered in a dropdown PopupWindow. Status and type choices come from string array
 * resources. A broadcast receiver reloads the list or opens an order's detail page.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.bean.Order;
import com.welmelio.app.bean.PullToRefreshAndLoadMoreListView;
import com.welmelio.app.bean.WPullToRefreshAndLoadMoreListView;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.AppUtil;
import com.welmelio.app.tool.OrdersAdapter;
import com.welmelio.app.util.SpUtils;
import com.welmelio.app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersActivity extends Activity implements View.OnClickListener {

    /**
     * Next page number to request: GetOrdersTask and OnRefresh set it to 1, and parseJson adds one
     * whenever the accumulated list is non-empty, so after page 1 returns 10 orders it becomes 2,
     * and it still advances after a later page that adds nothing.
     */
    int pageNo = 1;
    String TAG = "TAG";

    /**
     * The fields only display labels and act as click targets; apart from the two dates, which are
     * read as text, the values sent come from the IdName selections below.
     */
    EditText shopET, menuET, startET, endET, statusET, typeET, dispatchET;
    View search, searchLayout, searchBtn, resetBtn, refresh;

    List<Order> list;
    OrdersAdapter adapter;

    Calendar calendar;
    private DatePickerDialog dateDialog;
    /**
     * Cached choice lists; a null or empty list makes the matching show method fetch or build it
     * again.
     */
    List<IdName> shopItems, menuItems, typeItems, statusItems, dispatchItems;
    /**
     * Current filter selections; null means no filter, and getIndex also sends nothing for a
     * negative id.
     */
    IdName shopItem, menuItem, typeItem, statusItem, dispatchItem;

    WPullToRefreshAndLoadMoreListView listView;
    /**
     * Menus for every shop, loaded once and filtered by the selected shop's id into menuItems.
     */
    List<Menu> allMenuList;

    /**
     * Most recently created popup; the row click listener in showPop dismisses it through this
     * field.
     */
    PopupWindow pop;

    MyReciver receiver;
    /**
     * Cleared in onCreate before the receiver is registered; MyReciver acts on a broadcast only
     * while this is false.
     */
    Boolean isFirst = true;

    // 返回键广播页面跳转
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed: an ACTION_BACK broadcast is sent and true is returned, so the activity
        // does not run the default back handling. Other keys go to the superclass.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setAction(AppConstants.ACTION_BACK);
            sendBroadcast(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orders);
        calendar = Calendar.getInstance();
        initViews();
        // initViews must run first so that dispatchET and the other views exist before the restore
        // and load steps below use them.
        isFirst = false;
        // 读取上次选择的配送员条件
        int isDeliverman = SpUtils.getInteger(this, AppConstants.KEY_REMEMBER_DELIVERMAN, 1);
        // The remembered dispatcher is restored only when the remember flag is 0 (the default of 1
        // skips it) and the stored id is positive and the name is non-empty.
        if (isDeliverman == 0) {
            int id = SpUtils.getInteger(this, AppConstants.KEY_REMEMBER_DELIVERMAN_ID, 0);
            String name = SpUtils.getString(this, AppConstants.KEY_REMEMBER_DELIVERMAN_NAME, "");
            if (id > 0 && !AppUtil.isEmpty(name)) {
                this.dispatchItem = new IdName(id, name);
                dispatchET.setText(name);
            }
        }
        regReceiver();
        // The refresh action string doubles as a boolean extra key: true starts with the
        // unconfirmed-status view, otherwise page 1 loads with the current filters.
        boolean isRefreshNew = this.getIntent().getBooleanExtra(AppConstants.ACTION_REFRESH_ORDER, false);
        if (isRefreshNew) {
            showNewOrders();
        } else {
            GetOrdersTask task = new GetOrdersTask(this);
            task.showProgressDialog("正在加载...");
            task.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is created in regReceiver, so this check guards against a destroy that
        // happens before registration.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private void regReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AppConstants.ACTION_REFRESH_ORDER);
        filter.addAction(AppConstants.ACTION_FORWARD_ORDER);
        receiver = new MyReciver();
        registerReceiver(receiver, filter);
    }

    /** 刷新新订单 */
    private void showNewOrders() {
        // Filters are cleared first, then status is set, so the reload asks only for status id 0
        // and every other parameter is empty.
        reset();
        GetOrdersTask task = new GetOrdersTask(this);
        statusET.setText("未确认");
        statusItem = new IdName(0, "");
        task.showProgressDialog("正在刷新...");
        task.execute();
    }

    /**
     * Builds page pageNo of the order query from the panel: the date fields are sent as their raw
     * text, and each selection goes through getIndex, where an empty string means no filter.
     */
    private String searchOrders() {
        WebService ws = WebServiceFactory.getWebService();
        // 记住配送员条件
        int isDeliverman = SpUtils.getInteger(this, AppConstants.KEY_REMEMBER_DELIVERMAN, 1);
        // The chosen dispatcher is written back as the remembered one only when remembering is on
        // (flag 0), so onCreate can restore it on the next start.
        if (isDeliverman == 0 && dispatchItem != null) {
            SpUtils.setInteger(this, AppConstants.KEY_REMEMBER_DELIVERMAN_ID, dispatchItem.getId());
            SpUtils.setString(this, AppConstants.KEY_REMEMBER_DELIVERMAN_NAME, dispatchItem.getName());
        }
        return ws.getOrders(pageNo, this.startET.getEditableText().toString(), this.endET
                .getEditableText().toString(), this.getIndex(this.shopItem),
                this.getIndex(this.menuItem), this.getIndex(statusItem), this.getIndex(typeItem),
                this.getIndex(dispatchItem));
    }

    private void parseJson(String json) {
        if (list == null) {
            list = new ArrayList<Order>();
        }
        // Page 1 replaces the list and later pages append to it; the same list instance is kept
        // because the adapter holds it.
        if (pageNo == 1) {
            list.clear();
        }
        try {
            JSONArray array = new JSONArray(json);
            // An empty array shows the alert but still falls through to refresh the adapter, which
            // on page 1 now shows an empty list.
            if (array.length() == 0) {
                AppDialog.alert(this, "暂无订单，请更换查询条件");
            }
            for (int i = 0; i < array.length(); i++) {
                Order order = new Order();
                JSONObject obj = array.getJSONObject(i);
                order.setId(obj.getInt("orderId"));
                order.setNum(obj.getString("orderNumber"));
                order.setStatus(obj.getString("orderStatus"));
                order.setType(obj.getString("orderType"));
                order.setTime(obj.getString("orderDate"));
                order.setName(obj.getString("customerName"));
                order.setDeliveryStatus(obj.getString("deliveryStatus"));
                list.add(order);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
            Log.d(TAG, "json error:" + e.getMessage());
            e.printStackTrace();
        }
        // The adapter is created once around list and is afterwards only notified, so list must
        // never be reassigned.
        if (adapter == null) {
            adapter = new OrdersAdapter(list, this);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        if (list.size() > 0) {
            pageNo++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the detail screen returns RESULT_OK, page 1 is reloaded with the unchanged filters.
        if (resultCode == RESULT_OK && requestCode == AppConstants.REQUEST_ORDER_MANAGE) {
            GetOrdersTask task = new GetOrdersTask(this);
            task.showProgressDialog("正在刷新...");
            task.execute();
        }
    }

    private void initViews() {
        searchLayout = findViewById(R.id.search_layout);
        search = this.findViewById(R.id.search);
        refresh = this.findViewById(R.id.refresh);
        searchBtn = this.findViewById(R.id.search_btn);
        resetBtn = this.findViewById(R.id.reset_btn);

        shopET = (EditText) this.findViewById(R.id.shop_et);
        menuET = (EditText) this.findViewById(R.id.menu_et);
        startET = (EditText) this.findViewById(R.id.start_time);
        endET = (EditText) this.findViewById(R.id.end_time);
        statusET = (EditText) this.findViewById(R.id.status_et);
        typeET = (EditText) this.findViewById(R.id.type_et);
        dispatchET = (EditText) this.findViewById(R.id.dispatch_et);

        searchLayout.setOnClickListener(this);
        this.refresh.setOnClickListener(this);
        this.search.setOnClickListener(OrdersActivity.this);
        this.searchBtn.setOnClickListener(this);
        this.resetBtn.setOnClickListener(this);

        this.shopET.setOnClickListener(this);
        this.menuET.setOnClickListener(this);
        this.startET.setOnClickListener(this);
        this.endET.setOnClickListener(this);
        this.statusET.setOnClickListener(this);
        this.typeET.setOnClickListener(this);
        this.dispatchET.setOnClickListener(this);

        // Pull-down runs OnRefresh (page 1) and pull-up runs OnLoadMore (the current pageNo); both
        // hand their result to parseJson.
        listView = (WPullToRefreshAndLoadMoreListView) this.findViewById(R.id.order_lv);
        listView.setPullToRefreshEnable(true);
        listView.setPullToLoadMoreEnable(true);
        listView.setOnLoadMoreListener(new OnLoadMore());
        listView.setOnRefreshListener(new OnRefresh());
        listView.setOnItemClickListener(new OnItemClick());
    }

    private void showDate(final EditText showET) {
        // A new dialog is built on each call, opening on the date held in calendar, which is
        // captured once in onCreate. monthOfYear arrives zero-based from the platform and is
        // passed unchanged to TimeUtils.formatDate.
        dateDialog = new DatePickerDialog(OrdersActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String date = TimeUtils.formatDate(year, monthOfYear, dayOfMonth);
                showET.setText(date);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        if (dateDialog.isShowing()) {
            dateDialog.dismiss();
        } else {
            dateDialog.show();
        }
    }

    /**
     * Clears only the filter texts and selections; it neither reloads the list nor resets pageNo.
     */
    void reset() {
        shopET.setText("");
        menuET.setText("");
        startET.setText("");
        endET.setText("");
        typeET.setText("");
        statusET.setText("");
        dispatchET.setText("");
        shopItem = null;
        menuItem = null;
        statusItem = null;
        typeItem = null;
        dispatchItem = null;
    }

    /** 显示店铺列表 */
    private void showShops() {
        // The first call only starts GetShopsTask, which shows the popup itself when the data
        // arrives. Later calls clear the shop and its dependent menu before reopening the popup.
        if (shopItems == null || shopItems.size() == 0) {
            shopItems = new ArrayList<IdName>();
            GetShopsTask task = new GetShopsTask(this);
            task.execute();
        } else {
            shopItem = null;
            menuItem = null;
            menuET.setText("");
            shopET.setText("");
            // showPop returns its placeholder at once, so shopItem is non-null as soon as the
            // popup opens, even if no row is tapped.
            shopItem = showPop(shopItems, shopET);
        }
    }

    /** 显示餐品列表 */
    private void showMenus() {
        // The first call loads every menu through GetMenusTask, which filters for the current shop
        // and opens the popup. Later calls filter the cached allMenuList again, so changing the
        // shop updates the choices.
        if (allMenuList == null || allMenuList.size() == 0) {
            menuItems = new ArrayList<IdName>();
            allMenuList = new ArrayList<Menu>();
            GetMenusTask task = new GetMenusTask(this);
            task.execute();
        } else {
            menuItems.clear();
            for (Menu menu : allMenuList) {
                // With shop "不限" (id -1), only the Menu(-1, -1, "不限") entry matches, and getIndex
                // sends nothing for it.
                if (menu.shopId == shopItem.getId()) {
                    menuItems.add(new IdName(menu.menuId, menu.menuName));
                }
            }
            menuItem = showPop(menuItems, menuET);
        }
    }

    /** 显示订单状态列表 */
    private void showStatus() {
        if (statusItems == null || statusItems.size() == 0) {
            statusItems = new ArrayList<IdName>();
            String[] items = this.getResources().getStringArray(R.array.status);
            for (int i = 0; i < items.length; i++) {
                // Each resource entry must be "id,name"; for example "3,Name" becomes IdName(3,
                // "Name"). An entry without a comma or with a non-numeric id throws.
                String temp[] = items[i].split(",");
                statusItems.add(new IdName(Integer.parseInt(temp[0]), temp[1]));
            }
        }
        statusItem = showPop(statusItems, statusET);
    }

    /** 显示订单类型列表 */
    private void showType() {
        if (typeItems == null || typeItems.size() == 0) {
            typeItems = new ArrayList<IdName>();
            String[] types = this.getResources().getStringArray(R.array.type);
            // Entries get their position as id, except the last, which gets -1 so that getIndex
            // sends no type filter. With four entries the ids are 0, 1, 2, -1. The array must have
            // at least one entry.
            int i = 0;
            for (; i < types.length - 1; i++) {
                typeItems.add(new IdName(i, types[i]));
            }
            typeItems.add(new IdName(-1, types[i]));
        }
        typeItem = showPop(typeItems, typeET);
    }

    /** 显示配送员列表 */
    private void showDispatch() {
        // Same pattern as showShops: the first call fetches, and later calls clear the current
        // dispatcher so the user must choose again.
        if (dispatchItems == null || dispatchItems.size() == 0) {
            dispatchItems = new ArrayList<IdName>();
            GetDispatchTask task = new GetDispatchTask(this);
            task.execute();
        } else {
            dispatchItem = null;
            dispatchET.setText(""); // 切换配送员时，需要重新选择
            dispatchItem = showPop(dispatchItems, dispatchET);
        }
    }

    void parseShopJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                IdName shop = new IdName();
                JSONObject obj = array.getJSONObject(i);
                shop.setId(obj.getInt("shopId"));
                shop.setName(obj.getString("shopName"));
                shopItems.add(shop);
            }
            // "不限" is appended last, and only when the whole array parsed; its id -1 is sent as no
            // shop filter.
            shopItems.add(new IdName(-1, "不限"));
        } catch (JSONException e) {
            // Any parse failure, including a non-array reply, is reported as the user having no
            // shop; shops parsed before the bad element stay in the list.
            AppDialog.alert(this, "您还没有店铺，无法查看");
        }
    }

    /**
     * Expects shopItem to be non-null, which the menu click check in onClick ensures. Every menu
     * goes into allMenuList, and only those for the selected shop go into menuItems.
     */
    void parseMenuJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                Menu menu = new Menu();
                JSONObject obj = array.getJSONObject(i);
                menu.menuId = obj.getInt("menuId");
                menu.shopId = obj.getInt("shopId");
                menu.menuName = obj.getString("menuName");
                allMenuList.add(menu);
                if (menu.shopId == shopItem.getId()) {
                    menuItems.add(new IdName(menu.menuId, menu.menuName));
                }
            }
        } catch (JSONException e) {
            Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
            Log.d(TAG, "json error：" + e.getMessage());
            e.printStackTrace();
        }
        // The "不限" entry is added even after a parse error. It enters menuItems directly only for
        // shop id -1, because the loop above never saw it.
        allMenuList.add(new Menu(-1, -1, "不限"));
        if (shopItem.getId() == -1) {
            menuItems.add(new IdName(-1, "不限"));
        }
    }

    private void parseDispatchJson(String result) {
        try {
            JSONArray array = new JSONArray(result);
            // "不限" comes first here, and it is added only after the reply parsed as an array.
            dispatchItems.add(new IdName(-1, "不限")); // 不限
            for (int i = 0; i < array.length(); i++) {
                IdName shop = new IdName();
                JSONObject obj = array.getJSONObject(i);
                shop.setId(obj.getInt("id"));
                shop.setName(obj.getString("name"));
                dispatchItems.add(shop);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
            Log.d(TAG, "json error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty IdName at once, and the row click listener later fills it with the tapped
     * row's id and name. The caller keeps this same object, so its selection field updates when a
     * row is tapped. If the popup closes with no tap, the object keeps its default values.
     */
    private IdName showPop(List<IdName> itemList, EditText parent) {
        IdName item = new IdName();
        View view = getLayoutInflater().inflate(R.layout.pop_input, null);
        ListView popList = (ListView) view.findViewById(R.id.pop_list);
        String[] items = new String[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            items[i] = itemList.get(i).getName();
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.pop_input_item, R.id.pop_item_tv,
                items);
        popList.setAdapter(adapter);
        popList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        pop = new PopupWindow(view);
        // The popup matches the field's width. Focus, outside touch and a background drawable
        // together let a tap outside close it.
        pop.setWidth(parent.getWidth());
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new PaintDrawable(Color.TRANSPARENT));
        pop.setOutsideTouchable(true);
        popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
                pop.dismiss();
                parent.setText(items[position]);
                item.setId(itemList.get(position).getId());
                item.setName(itemList.get(position).getName());
            }
        });
        if (!pop.isShowing()) {
            pop.showAsDropDown(parent);
        } else {
            pop.dismiss();
        }
        return item;
    }

    /**
     * Hides the filter panel and reloads from page 1, because GetOrdersTask resets pageNo.
     */
    private void search() {
        this.searchLayout.setVisibility(View.GONE);
        GetOrdersTask task = new GetOrdersTask(this);
        task.showProgressDialog("正在加载...");
        task.execute();
    }

    /**
     * Null or a negative id gives "", otherwise the id in decimal: null → "", IdName(-1, "不限") →
     * "", IdName(0, …) → "0".
     */
    String getIndex(IdName item) {
        String id = "";
        if (item != null && item.getId() >= 0)
            id = item.getId() + "";
        return id;
    }

    private void switchSearchLayout() {
        ScaleAnimation animation = null;
        // Opening scales the panel height from 0 to 1 with the pivot at its top edge, so it
        // unrolls downward. Closing sets it to GONE before the reverse animation runs.
        if (searchLayout.getVisibility() == View.GONE) {
            searchLayout.setVisibility(View.VISIBLE);
            animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                    1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        } else {
            searchLayout.setVisibility(View.GONE);
            animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF,
                    1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        }
        animation.setDuration(300);
        animation.setFillAfter(false);
        this.searchLayout.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.refresh:
            this.search();
            break;
        case R.id.search:
            switchSearchLayout();
            break;
        case R.id.search_layout:
            switchSearchLayout();
            break;
        case R.id.start_time:
            showDate(startET);
            break;

        case R.id.end_time:
            showDate(endET);
            break;

        case R.id.shop_et:
            showShops();
            break;

        case R.id.menu_et:
            // A menu list needs a shop to filter by. Any popup opening sets shopItem, so this
            // check only stops the case where no shop popup has been opened yet.
            if (shopItem == null) {
                Toast.makeText(this, "请选择店铺", Toast.LENGTH_LONG).show();
                break;
            }
            this.showMenus();
            break;

        case R.id.status_et:
            showStatus();
            break;

        case R.id.type_et:
            this.showType();
            break;

        case R.id.dispatch_et:
            this.showDispatch();
            break;

        case R.id.reset_btn:
            reset();
            break;

        case R.id.search_btn:
            this.search();
            break;
        default:
            break;
        }
    }

    /**
     * One menu row across all shops; the three-argument constructor takes shopId, menuId, name in
     * that order.
     */
    class Menu {
        int shopId;
        int menuId;
        String menuName;

        public Menu() {
        }

        public Menu(int shopId, int menuId, String menuName) {
            this.shopId = shopId;
            this.menuId = menuId;
            this.menuName = menuName;
        }
    }

    /** 获取配送员 */
    class GetDispatchTask extends AsyncNetworkTask<String> {

        /**
         * Unlike the shop and menu tasks, nothing is disabled here, so repeated taps can start
         * more than one fetch.
         */
        public GetDispatchTask(Context context) {
            super(context);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getDispatch();
        }

        @Override
        protected void handleResult(String result) {
            // An empty or null reply is ignored silently; dispatchItems stays empty, so the next
            // tap fetches again.
            if (result != null && !result.equals("")) {
                parseDispatchJson(result);
                dispatchItem = showPop(dispatchItems, dispatchET);
            }
        }
    }

    /** 获取店铺 */
    class GetShopsTask extends AsyncNetworkTask<String> {

        public GetShopsTask(Context context) {
            super(context);
            // Both fields stay disabled until handleResult, which blocks a second tap during the
            // fetch and a menu tap before shops exist.
            shopET.setEnabled(false);
            menuET.setEnabled(false);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getShops();
        }

        @Override
        protected void handleResult(String result) {
            // The fields are re-enabled whatever the outcome; the popup opens and the old menu
            // choice is cleared only on a non-empty reply.
            shopET.setEnabled(true);
            menuET.setEnabled(true);
            if (result != null && !result.equals("")) {
                parseShopJson(result);
                shopItem = showPop(shopItems, shopET);
                menuItem = null;
                menuET.setText("");
            } else {
                Toast.makeText(OrdersActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }
        }
    }

    /** 获取餐品 */
    class GetMenusTask extends AsyncNetworkTask<String> {

        public GetMenusTask(Context context) {
            super(context);
            // The fields are disabled for the same reason as in GetShopsTask and re-enabled in
            // handleResult.
            shopET.setEnabled(false);
            menuET.setEnabled(false);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getMenus();
        }

        @Override
        protected void handleResult(String result) {
            shopET.setEnabled(true);
            menuET.setEnabled(true);
            // Only a non-empty reply is parsed; otherwise allMenuList stays empty and the next
            // menu tap fetches again.
            if (result != null && !result.equals("")) {
                parseMenuJson(result);
                menuItem = showPop(menuItems, menuET);
            } else {
                Toast.makeText(OrdersActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }

        }
    }

    class OnLoadMore implements PullToRefreshAndLoadMoreListView.OnLoadMoreListener {

        @Override
        public Object onLoadingMore() {
            // pageNo is not reset here, so this requests the page after the last one that
            // parseJson counted.
            return searchOrders();
        }

        @Override
        public void onLoadedMore(Object obj) {
            if (obj != null && !obj.equals("")) {
                parseJson(obj.toString());
            } else {
                AppDialog.alert(OrdersActivity.this, "暂无订单，请更换查询条件");
            }
        }

    }

    class OnRefresh implements PullToRefreshAndLoadMoreListView.OnRefreshListener {

        @Override
        public Object onRefreshing() {
            // Resetting to 1 makes parseJson clear the list before adding the new first page.
            pageNo = 1;
            return searchOrders();
        }

        @Override
        public void onRefreshed(Object obj) {
            if (obj != null && !obj.equals("")) {
                parseJson(obj.toString());
            } else {
                AppDialog.alert(OrdersActivity.this, "暂无订单，请更换查询条件");
            }
        }
    }

    class OnItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(OrdersActivity.this, OrderDetailActivity.class);
            // The list view's position is reduced by one to index list, so position 1 opens the
            // first order. The chosen order travels as an extra, and the result comes back through
            // onActivityResult.
            intent.putExtra(AppConstants.KEY_ORDER, list.get(position - 1));
            Log.d(TAG, (position - 1) + ",orderId=" + list.get(position - 1).getId());
            OrdersActivity.this.startActivityForResult(intent, AppConstants.REQUEST_ORDER_MANAGE);
        }
    }

    /** 获取订单 */
    class GetOrdersTask extends AsyncNetworkTask<String> {

        public GetOrdersTask(Context context) {
            super(context);
            // Search and refresh stay disabled from construction until handleResult, so only one
            // full reload runs at a time.
            search.setEnabled(false);
            refresh.setEnabled(false);
        }

        @Override
        protected String doNetworkTask() {
            // Every task run is a fresh page-1 search, whether it starts from onCreate, a search,
            // a refresh or onActivityResult.
            pageNo = 1;
            return searchOrders();
        }

        @Override
        protected void handleResult(String result) {
            refresh.setEnabled(true);
            search.setEnabled(true);
            // An empty reply leaves the current list untouched and only shows the alert.
            if (AppUtil.isEmpty(result)) {
                AppDialog.alert(context, "暂无订单，请更换查询条件");
            } else {
                parseJson(result);
            }
        }
    }

    class MyReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "on receive:" + action);
            if (action.equals(AppConstants.ACTION_REFRESH_ORDER) && !isFirst) {
                showNewOrders();
            } else if (action.equals(AppConstants.ACTION_FORWARD_ORDER) && !isFirst) {
                int orderId = intent.getIntExtra(AppConstants.KEY_IS_NOTIFY_ORDER_ID, 0);
                Intent intent2 = new Intent(OrdersActivity.this, OrderDetailActivity.class);
                Order order = new Order();
                order.setId(orderId);
                intent2.putExtra(AppConstants.KEY_ORDER, order);
                startActivityForResult(intent2, AppConstants.REQUEST_ORDER_MANAGE);
            }
        }
    }

}
