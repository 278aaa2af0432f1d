/*
 * Builds a fixed list of nine news categories in memory, each with a numeric id, a short code, a
 * display name read from the app's string resources through the stored Context, and a header image
 * address. getCategoryList is the public entry point: it calls loadItems and turns any IOException
 * into a DaoException. Nothing is cached, so every call builds fresh Category objects.
 */
package com.torvodor.reader.dao;

import android.content.Context;

import com.torvodor.reader.R;
import com.torvodor.reader.model.Category;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CategoryManager {
	private static final String TAG = CategoryManager.class.getSimpleName();
	/**
	 * Used only to look up the localized category names, so it must be a Context whose resources
	 * hold those strings.
	 */
	private Context mContext;
	
	public CategoryManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Entries are added in display order, with the catch-all "all" entry first and the topical
	 * ones after it. Callers get a new ArrayList on each call and can change it without affecting
	 * later calls.
	 */
	private List<Category> loadItems() throws IOException {
		List<Category> items = new ArrayList<Category>();
		
		Category item1 = new Category();
		// Id 0 sets the catch-all entry apart from the topical categories, which run from 101 to
		// 108 in the order they are added.
		item1.setId(0L);
		item1.setCode("all");
		item1.setName(mContext.getResources().getString(R.string.category_all));
		item1.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_main.jpg");
		items.add(item1);
		
		Category item2 = new Category();
		item2.setId(101L);
		item2.setCode("politics");
		item2.setName(mContext.getResources().getString(R.string.category_politics));
		item2.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_politics.jpg");
		items.add(item2);
		
		Category item3 = new Category();
		item3.setId(102L);
		item3.setCode("economy");
		item3.setName(mContext.getResources().getString(R.string.category_economy));
		item3.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_economy.jpg");
		items.add(item3);
		
		Category item4 = new Category();
		item4.setId(103L);
		item4.setCode("lifestyle");
		item4.setName(mContext.getResources().getString(R.string.category_lifestyle));
		item4.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_lifestyle.jpg");
		items.add(item4);
		
		Category item5 = new Category();
		item5.setId(104L);
		item5.setCode("entertainment");
		item5.setName(mContext.getResources().getString(R.string.category_entertainment));
		item5.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_entertainment.jpg");
		items.add(item5);
		
		Category item6 = new Category();
		item6.setId(105L);
		item6.setCode("sports");
		item6.setName(mContext.getResources().getString(R.string.category_sports));
		item6.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_sports.jpg");
		items.add(item6);
		
		Category item7 = new Category();
		item7.setId(106L);
		item7.setCode("tech");
		item7.setName(mContext.getResources().getString(R.string.category_tech));
		item7.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_tech.jpg");
		items.add(item7);
		
		Category item8 = new Category();
		item8.setId(107L);
		item8.setCode("automobile");
		item8.setName(mContext.getResources().getString(R.string.category_automobile));
		item8.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_automobile.jpg");
		items.add(item8);
		
		Category item9 = new Category();
		item9.setId(108L);
		item9.setCode("comic");
		item9.setName(mContext.getResources().getString(R.string.category_comic));
		item9.setImageResourceUrl("http://assets.newsreader.example/europa/img/ic_header_comic.jpg");
		items.add(item9);
		
		return items;
	}
	
	/**
	 * Logs the stack trace, then rethrows with the same message and the original exception chained
	 * as the cause, so callers handle a single checked type from this layer.
	 */
	public List<Category> getCategoryList() throws DaoException {
		try {
			return loadItems();
		} catch (IOException e) {
			e.printStackTrace();
			throw new DaoException(e.getMessage(), e);
		}
	}
}
