/*
 * Lists products for one shop at a time, pages through them from the web service and lets the user
 * switch shops from a dropdown. Shops come either from the cached AppConstants.shopList or from a
 * GetShopsTask. parseShopData turns that task's reply into the dropdown, selects the first shop
 * and starts a GetProductTask. Every product request goes through searchProducts, which uses the
 * shared pageNo and newShopId. Every non-empty reply goes through parseJson, which clears the list
 * when pageNo is 1, appends otherwise and then advances pageNo. Refresh, a shop change and a
 * refresh flag from a child screen reset pageNo to 1 before fetching, while load-more fetches the
 * current pageNo.
 */
package com.welmelio.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelio.app.AppConstants;
import com.welmelio.app.AsyncNetworkTask;
import com.welmelio.app.R;
import com.welmelio.app.api.WebService;
import com.welmelio.app.api.WebServiceFactory;
import com.welmelio.app.bean.IdName;
import com.welmelio.app.bean.Product;
import com.welmelio.app.bean.PullToRefreshAndLoadMoreListView;
import com.welmelio.app.bean.WPullToRefreshAndLoadMoreListView;
import com.welmelio.app.tool.AppDialog;
import com.welmelio.app.tool.ProductAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends Activity implements View.OnClickListener {
	String TAG = "TAG";
    WPullToRefreshAndLoadMoreListView listView;
    List<Product> productsList;
    ProductAdapter adapter;

    TextView title;
    ImageView more;
    ListView shopListView;
    /**
     * The 1-based page that the next product request asks for. parseJson advances it after each
     * reply, and the reload paths set it back to 1.
     */
    int pageNo = 1;
    /**
     * Shops shown in the dropdown, in the same order as its items, so a dropdown position indexes
     * this list directly. The shop ids below stay -1 until a shop list is loaded.
     */
    List<IdName> shopList;
    //新旧店铺id

    int newShopId = -1 , oldShopId= -1 ;


	/**
	 * 物理键对应事件
	 *
	 * @see android.app.Activity#onKeyDown(int,
	 *      KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// Back键发送返回广播
		    Intent intent = new Intent();
		    intent.setAction(AppConstants.ACTION_BACK);
		    sendBroadcast(intent);
			// Returning true consumes the back key, so Activity's default back handling, which
			// would finish this screen, is skipped here.
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.product);

        title =  (TextView) findViewById(R.id.title);
        more = (ImageView) findViewById(R.id.more);
        findViewById(R.id.add).setOnClickListener(this);
        more.setOnClickListener(this);

        shopListView =  (ListView) findViewById(R.id.shop_lv);
        shopListView.setOnItemClickListener(new OnShopItemClick());

        listView = (WPullToRefreshAndLoadMoreListView) findViewById(R.id.product_lv);
        // Pull-down refresh and pull-up load-more both fetch through searchProducts. OnRefresh
        // restarts at page 1, while OnLoadMore asks for the current pageNo.
        listView.setPullToRefreshEnable(true);
        listView.setPullToLoadMoreEnable(true);
        listView.setOnLoadMoreListener(new OnLoadMore());
        listView.setOnRefreshListener(new OnRefresh());
        listView.setOnItemClickListener(new OnItemClick());

        shopList = AppConstants.shopList;
        if( shopList == null ){
            GetShopsTask task = new GetShopsTask(this);
            task.showProgressDialog("正在加载");
            task.execute();
        }else{
            // A shop list cached from an earlier visit is reused for the dropdown, and products
            // load at once for its first shop. Otherwise shops are fetched first and products
            // follow from parseShopData.
            title.setText( shopList.get(0).getName() );
            // Both ids start equal, so choosing this first shop again in the dropdown does not
            // trigger a reload.
            newShopId = oldShopId = shopList.get(0).getId();
            String[] items = new String[shopList.size()];
            for(int i=0; i<items.length; i++) items[i] = shopList.get(i).getName();
            shopListView.setAdapter(new ArrayAdapter<String>(this, R.layout.shop_item, R.id.shop_item_tv, items));
            GetProductTask task = new GetProductTask(this);
            task.showProgressDialog("正在加载");
            task.execute();
        }

        // Asks the server whether the account holds the given permission code. CheckAuthTask hides
        // the add button only when the reply says access is not allowed.
        new CheckAuthTask(this, "3-3-1").execute();
    }




    /**
     * Requests one page of products for the selected shop and returns the raw reply text. It reads
     * pageNo and newShopId, so callers must set these before a task runs it.
     */
    private String searchProducts(){
        WebService ws = WebServiceFactory.getWebService();
        return ws.getProducts(pageNo, newShopId );
    }



    /**
     * Turns a JSON array of products into Product objects and shows them. With pageNo 1 the list
     * is cleared first, so the reply replaces it; later pages are appended. Example: page 1 with
     * 10 items leaves 10 entries and pageNo 2, and the next load-more adds page 2's items after
     * them.
     */
    private void parseJson(String json){
        // The list is created only once and afterwards cleared and filled in place, because the
        // adapter is constructed with this instance and later only notified.
        if(productsList == null){
            productsList = new ArrayList<Product>();
        }
        if(pageNo == 1)	productsList.clear();

        try {
        	JSONArray array = new JSONArray(json);
            for(int i=0; i<array.length(); i++){
            	Product product = new Product();
            	JSONObject obj = array.getJSONObject(i);
            	product.setId(obj.getInt("id"));
            	product.setIndex(obj.getInt("indexNumber"));
                product.setName( obj.getString("menuName") );
                product.setShop(obj.getString("shopName"));

                // categories is optional; without it the product's types list is left unset.
                if(obj.has("categories")){
	                List<IdName> types = new ArrayList<IdName>();
	                JSONArray typeArray = obj.getJSONArray("categories");
	                for (int j = 0; j < typeArray.length(); j++) {
						JSONObject object = typeArray.getJSONObject(j);
						types.add(new IdName(object.getInt("categoryId"), object.getString("categoryName")));
					}
	                product.setTypesList(types);
                }
                product.setPrice(obj.getString("menuPrice"));
                product.setUnit(obj.getString("menuUnit"));
                product.setSellId(obj.getInt("isOnself"));
                productsList.add(product);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "数据解析异常", Toast.LENGTH_LONG).show();
            Log.d(TAG , "json error:" + e.getMessage());
            e.printStackTrace();
        }

        // The adapter is created on the first reply and afterwards only notified, since it was
        // constructed with productsList.
        if(adapter == null){
            adapter = new ProductAdapter(this, productsList);
            listView.setAdapter(adapter);
        }else{
            adapter.notifyDataSetChanged();
        }

        // The page counter moves on whenever the list holds any product, counting products kept
        // from earlier pages.
        if(productsList.size() > 0) pageNo++;

    }



	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AddProductActivity and ProductDetailActivity are both started with
        // REQUEST_PRODUCT_MANAGE. Either one can ask for a reload by returning KEY_IS_REFRESH
        // true; other results are ignored.
        if( resultCode == RESULT_OK && requestCode == AppConstants.REQUEST_PRODUCT_MANAGE){
        	boolean refresh = data.getBooleanExtra(AppConstants.KEY_IS_REFRESH, false);
        	if(refresh){
        		GetProductTask task = new GetProductTask(this);
                // Set before execute, so the request asks for page 1 and parseJson replaces the
                // list instead of appending.
                pageNo = 1;
                task.showProgressDialog("正在刷新");
                task.execute();
        	}
        }
    }

    /**
     * Builds the shop dropdown from a JSON array of objects with shopId and shopName, then selects
     * the first shop and loads its products. Shops are appended to shopList. An empty array gives
     * an empty dropdown, leaves the title unchanged and loads no products.
     */
    void parseShopData(String json){
    	if(shopList == null){
        	shopList = new ArrayList<IdName>();
        }
        try {
			JSONArray array = new JSONArray(json);
			String[] items = new String[array.length()];
			for(int i=0; i<array.length(); i++){
				IdName shop = new IdName();
				JSONObject obj = array.getJSONObject(i);
				shop.setId(obj.getInt("shopId"));
				shop.setName(obj.getString("shopName"));
				items[i] = shop.getName();
				shopList.add(shop);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.shop_item, R.id.shop_item_tv, items);
			shopListView.setAdapter(adapter);

			if(shopList.size() > 0){
				    // Cached only when non-empty, so later visits reuse it through onCreate, while
				    // an empty result leads to another fetch.
				    AppConstants.shopList = shopList;
					title.setText( shopList.get(0).getName() );
					newShopId = oldShopId = shopList.get(0).getId();
			        GetProductTask task = new GetProductTask(this);
			        task.showProgressDialog("正在加载");
			        task.execute();
			}
		} catch (JSONException e) {
			 // Any parse failure is reported with the no-shop alert, so a reply that is not a shop
			 // array ends up here.
			 AppDialog.alert(this, "您还没有店铺，无法查看");
		}
    }





	   /**
     * 切换显示
     */
    private void switchShopList(){
    	// Opening the dropdown with no shops loaded fetches them instead. parseShopData then fills
    	// the dropdown, but it stays closed until the next tap.
    	if( shopListView.getVisibility() == View.GONE ){
    		if(shopList == null || shopList.size() == 0){
    			GetShopsTask task = new GetShopsTask(this);
    			task.execute();
    			task.showProgressDialog("正在加载");
    		}else{
    			aniList(true);
    		}
    	}else{
    		aniList(false);
    	}
    }




    /**
     * Shows or hides the shop dropdown with a 100 ms vertical scale. Opening scales the height
     * from 0 to 1 with the pivot at the top (y 0.0), so the list grows downward; closing runs from
     * 1 to 0. The x scale stays at 1, so the x pivot has no effect.
     */
    private void aniList(Boolean down){
        ScaleAnimation animation = null;
    	if(down){
    		shopListView.setVisibility(View.VISIBLE);
    		// The more icon shows its pressed image while the list is open and switches back when
    		// the list closes.
    		more.setImageResource(R.drawable.more_btn_pressed);
    		animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
    	}else{
    		shopListView.setVisibility(View.GONE);
    		more.setImageResource(R.drawable.more_btn);
    		animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
    	}
        animation.setDuration(100);
        animation.setFillAfter(false);//true:图片停在动画结束位置
        shopListView.startAnimation(animation);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more:
                switchShopList();
                break;
            case R.id.add:
                // Started for a result with the same request code as the detail screen, so
                // onActivityResult reloads after either screen returns a refresh flag.
                Intent intent = new Intent(this ,AddProductActivity.class);
                startActivityForResult(intent, AppConstants.REQUEST_PRODUCT_MANAGE);
                break;
        }
    }


    /**
     * Handles a tap on a shop in the dropdown. It updates the title, reloads products from page 1
     * only if the shop changed, and closes the dropdown.
     */
    class OnShopItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        	title.setText(shopList.get(position).getName());
    		// The previous selection moves to oldShopId before the new one is read. Example: with
    		// shop 5 selected, tapping shop 5 again leaves both ids at 5 and only closes the list,
    		// while tapping shop 7 gives 5 and 7 and reloads.
    		oldShopId = newShopId;
			newShopId = shopList.get(position).getId();
            if(newShopId != oldShopId){
                pageNo = 1;
                GetProductTask task = new GetProductTask(ProductActivity.this);
                task.showProgressDialog("正在加载");
                task.execute();
            }
            // The dropdown is visible at this point, so switchShopList takes its closing branch.
            switchShopList();
        }
    }

    class OnItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(ProductActivity.this, ProductDetailActivity.class);
            // Positions are shifted down by one to index productsList, so position 1 opens
            // productsList.get(0). The product's id is passed to the detail screen.
            Log.d(TAG, (position-1)+",orderId="+productsList.get(position-1).getId());
            intent.putExtra(AppConstants.KEY_PRODUCT_ID, productsList.get(position-1).getId());
            startActivityForResult(intent, AppConstants.REQUEST_PRODUCT_MANAGE);
        }
    }

    class OnLoadMore implements PullToRefreshAndLoadMoreListView.OnLoadMoreListener{

        @Override
        public Object onLoadingMore() {
            return searchProducts();
        }

        @Override
        public void onLoadedMore(Object data) {
            // An empty or null reply resets to page 1 and clears the list, so the screen shows no
            // products rather than keeping earlier pages.
            if(data == null || data.equals("")){
                if(productsList == null){
                    productsList = new ArrayList<Product>();
                }
                pageNo = 1;
                productsList.clear();
                if(adapter == null){
                    adapter = new ProductAdapter(ProductActivity.this, productsList);
                    listView.setAdapter(adapter);
                }else{
                    adapter.notifyDataSetChanged();
                }
            }else{
            	parseJson((String) data);
            }
        }


    }


    class OnRefresh implements PullToRefreshAndLoadMoreListView.OnRefreshListener{

        @Override
        public Object onRefreshing() {
            // Page 1 is requested so that the refreshed reply replaces the list rather than
            // extending it.
            pageNo = 1;
            return searchProducts();
        }

        @Override
        public void onRefreshed(Object data) {
            // An empty reply leaves the current list as it was, unlike load-more, which clears it.
            if(data != null && !data.equals("")  ){
            	parseJson((String) data);
            }
        }
    }




    class GetProductTask extends AsyncNetworkTask<String> {

        public GetProductTask(Context context) {
            super(context);
        }

        @Override
        protected String doNetworkTask() {
            return searchProducts();
        }

        @Override
        protected void handleResult(String result) {
            // Empty or null replies are skipped, leaving the list unchanged.
            if(result != null && !"".equals(result))
            	parseJson(result);
        }
    }


    class GetShopsTask extends AsyncNetworkTask<String>{

        public GetShopsTask(Context context) {
            super(context);
            // The more button stays disabled from construction until handleResult runs. While
            // shops are loading, the dropdown cannot be toggled and another shop fetch cannot be
            // started from it.
            more.setEnabled(false);
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.getShops();
        }

        @Override
        protected void handleResult(String result) {

            more.setEnabled(true);
            if(result == null || result.equals("")){
                // An empty reply only shows a data-error toast and leaves shopList as it was, so
                // the next tap on more fetches again if the list is still null or empty.
                Toast.makeText(ProductActivity.this, "数据异常", Toast.LENGTH_LONG).show();
            }else{
                parseShopData(result);
            }
        }
    }


    class CheckAuthTask extends AsyncNetworkTask<String> {
        private String authId = null;
        public CheckAuthTask(Context context, String authId) {
            super(context);
            this.authId = authId;
        }

        @Override
        protected String doNetworkTask() {
            WebService ws = WebServiceFactory.getWebService();
            return ws.checkAccountAuth(authId);
        }

        @Override
        protected void handleResult(String result) {//检查返回的权限值
            // The add button is hidden only when the reply parses and accessable is false. An
            // empty reply, unparsable JSON or a missing key leaves the button visible.
            if (result != null && !result.equals("")) {
                JSONObject object;
                try {
                    object = new JSONObject(result);
                    boolean enable = object.getBoolean("accessable");
                    if (!enable) {//不可调用
                        findViewById(R.id.add).setVisibility(View.GONE);
                        return;
                    }
                } catch (JSONException e) {

                }
            }
        }

    }



}
