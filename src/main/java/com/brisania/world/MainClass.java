/*
 * Keeps a grid of soil tiles in a map keyed by cell coordinates, fills it with 20 random soil
 * columns and a floor row, and moves a keyboard-driven player against those tiles. Each frame,
 * render first calls update, which moves the player and lets R add more soil. It then draws, in
 * one SpriteBatch pass, the tiles that fall inside the raster, followed by the player. A Soil tile
 * picks its texture from which of its four neighbour cells are occupied, so adding or removing
 * tiles is followed by updateSoilTextures over the whole map. isSolid turns a pixel position into
 * a cell key and is the player's only collision test.
 */
package com.brisania.world;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

public class MainClass extends ApplicationAdapter
{
	SpriteBatch batch;
	OrthographicCamera cam;

	public float newWidth = 180;
	public float newHeight = 320;

	/**
	 * Keys hold whole cell numbers, and lookups build a fresh Vector2 each time, so finding a tile
	 * depends on Vector2 comparing by value.
	 */
	HashMap<Vector2,Tile> tiles;

	Player player;

	Vector2 rasterSize;

	Texture[] tex_soil;

	/**
	 * Pixels per cell (12) and its reciprocal.
	 */
	float toPixel = tileSize;
	float toBox = 1/toPixel;


	public static final int tileSize = 12;

	@Override
	public void create ()
	{
		tex_soil = new Texture[10];
		tex_soil[0] = new Texture("images/soil.png");
		tex_soil[1] = new Texture("images/soil_right.png");
		tex_soil[2] = new Texture("images/soil_left.png");
		tex_soil[3] = new Texture("images/soil_up.png");
		tex_soil[4] = new Texture("images/soil_down.png");
		tex_soil[5] = new Texture("images/soil_right_up.png");
		tex_soil[6] = new Texture("images/soil_right_down.png");
		tex_soil[7] = new Texture("images/soil_left_up.png");
		tex_soil[8] = new Texture("images/soil_left_down.png");
		tex_soil[9] = new Texture("images/soil_full.png");

		batch = new SpriteBatch();
		cam = new OrthographicCamera();
		cam.setToOrtho(false,newWidth,newHeight);

		tiles = new HashMap<Vector2,Tile>();

		// create tiles and stuff.

		rasterSize = new Vector2((int)(newWidth/tileSize),(int)(newHeight/tileSize));

		// Columns are spread before the floor, so createFloor fills only the bottom-row cells that
		// no column already took. With 180x320 and 12-pixel cells the raster is 15x26.
		spreadSoil();

		player = new Player(newWidth/2,newHeight/2);

		createFloor();
	}

	public void update()
	{
		player.update();

		if(Gdx.input.isKeyJustPressed(Input.Keys.R))
		{
			spreadSoil();
			// R adds 20 more cells on top of the existing stacks without clearing them, then drops
			// the player from the top centre.
			player.position.set(newWidth/2,newHeight);
		}
	}

	@Override
	public void render ()
	{
		update();

		Gdx.gl.glClearColor(.5f,.5f,.5f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		cam.update();
		batch.setProjectionMatrix(cam.combined);
		batch.begin();

		// render tile map
		Tile[][] renderTiles = new Tile[(int)rasterSize.x][(int)rasterSize.y];

		// Cells outside the raster are skipped, and the first tile seen for a cell is the one
		// drawn.
		for(Map.Entry<Vector2,Tile> entry : tiles.entrySet())
		{
			Tile value = entry.getValue();
			Vector2 key = entry.getKey();

			if(key.x>=0&&key.x<rasterSize.x&&key.y>=0&&key.y<rasterSize.y)
				if(renderTiles[(int)key.x][(int)key.y]==null)
					renderTiles[(int)key.x][(int)key.y] = value;

		}

		for(int i = 0;i<renderTiles.length;i++)
			for(int j = 0;j<renderTiles[i].length;j++)
				if(renderTiles[i][j] != null)
					renderTiles[i][j].render();

		player.render();


		batch.end();
	}

	public class Tile
	{
		boolean isWalkthrough;
		Vector2 raster;

		Tile(Vector2 raster)
		{
		}

		void update()
		{
		}

		void render()
		{
		}
		void fallTick()
		{
		}
		void growPlant(int seedIndex)
		{
		}
		void plantSeed(int seedIndex)
		{
		}

		void dispose()
		{
		}
	}

	class Player
	{
		Vector2 position; //horizontal center, bottom edge
		Vector2 inTile;
		Vector2 firstTileBelow;
		Vector2 firstTileLeft;
		Vector2 firstTileRight;
		int ground;
		int direction;
		Sprite sprite;
		Vector2 vel;
		float collisionCorrectionStep = .1f;
		Vector2 boxSize;
		int jumps;

		private Player(float x,float y)
		{
			direction = (int)(Math.random()*2)*2-1; //randoms the direction every time. 1 = right;
			position = new Vector2(x,y);
			inTile = new Vector2((int)(position.x/tileSize),(int)(position.y/tileSize));
			firstTileBelow = new Vector2(0,0);
			firstTileRight = new Vector2(0,0);
			firstTileLeft = new Vector2(0,0);
			ground = 0;
			sprite = new Sprite(tex_soil[0]);
			vel = new Vector2();
			// The hitbox is the sprite's size, trimmed by 0.1 in width.
			boxSize = new Vector2(sprite.getWidth()-.1f,sprite.getHeight());
			if(direction == -1)
				sprite.flip(true,false);
		}

		void update()
		{
			// Halving each frame acts as friction. Holding D gives v = v/2 + 1, which settles near
			// 2 pixels per frame.
			vel.x/=2;

			if(Gdx.input.isKeyPressed(Input.Keys.A))
				vel.x-=1;
			else if(Gdx.input.isKeyPressed(Input.Keys.D))
				vel.x+=1;

			// jumps allows a second jump in mid-air. It is reset only in the vertical collision
			// branch below.
			if(Gdx.input.isKeyJustPressed(Input.Keys.W) && jumps<2)
			{
				vel.y=10;
				jumps++;
			}

			// Gravity is 1 per frame, so a jump moves 9, then 8, and so on.
			vel.y-=1;

			// Only the leading edge at foot height is tested. When it is blocked, the player
			// creeps 0.1 at a time toward the wall until the next step would hit it.
			if(isSolid(position.x + vel.x + boxSize.x/2*Math.signum(vel.x),position.y))
			{
				while(true)
				{
					if(!isSolid(position.x + Math.signum(vel.x) * collisionCorrectionStep + boxSize.x/2 * Math.signum(vel.x), position.y))
						position.x += Math.signum(vel.x) * collisionCorrectionStep;
					else
						break;
				}
			}
			else
				position.x+=vel.x;

			// (signum+1)/2 gives 0 when falling, which tests the feet, and 1 when rising, which
			// tests the head. Both corners of that edge are checked.
			if(isSolid(position.x - boxSize.x/2,position.y + vel.y + (Math.signum(vel.y)+1)/2 * boxSize.y) || isSolid(position.x + boxSize.x/2,position.y + vel.y + (Math.signum(vel.y)+1)/2 * boxSize.y))
			{
				while(true)
				{
					if(!(isSolid(position.x - boxSize.x/2, position.y + (Math.signum(vel.y)+1)/2 * boxSize.y + Math.signum(vel.y) * collisionCorrectionStep)) && !(isSolid(position.x + boxSize.x/2, position.y + (Math.signum(vel.y)+1)/2 * boxSize.y + Math.signum(vel.y) * collisionCorrectionStep)))
						position.y += Math.signum(vel.y)*collisionCorrectionStep;
					else
						break;
				}
				// Reached on landing and also on hitting a ceiling, so both stop vertical motion
				// and restore the jumps.
				vel.y = 0;
				jumps = 0;
			}
			else
				position.y+=vel.y;

			inTile.set((int)(position.x/tileSize),(int)(position.y/tileSize));
			if(Gdx.input.isKeyJustPressed(Input.Keys.SPACE))
			{
				// SPACE removes the tile one cell to the right of the player's cell. Tile.dispose
				// itself does nothing, while Soil.dispose takes the tile off the map.
				if(tiles.get(new Vector2(inTile.x + 1, inTile.y)) != null)
					tiles.get(new Vector2(inTile.x + 1, inTile.y)).dispose();
			}

			// Sprites are placed by their bottom-left corner, so x is shifted by half the width.
			// Both coordinates are rounded to whole pixels.
			sprite.setPosition(Math.round(position.x-sprite.getWidth()/2),Math.round(position.y));
		}

		void render()
		{
			sprite.draw(batch);
		}

	}

	public class Soil extends Tile
	{
		Vector2 raster;
		// chosen from the neighbouring tiles
		Texture texture;

		/**
		 * updateSoilTextures runs here before the caller inserts this tile, so its neighbours
		 * don't see it yet. Callers refresh again afterwards.
		 */
		public Soil(Vector2 raster)
		{
			super(raster);

			this.raster = raster;

			updateSoilTextures();

			updateTexture();
		}

		void updateTexture()
		{

			boolean top = tiles.get(new Vector2(raster.x,raster.y+1))!=null;
			boolean bottom = tiles.get(new Vector2(raster.x,raster.y-1))!=null;
			boolean right = tiles.get(new Vector2(raster.x+1,raster.y))!=null;
			boolean left = tiles.get(new Vector2(raster.x-1,raster.y))!=null;

			// Three or more neighbours, or the left-right and top-bottom pairs, give the full
			// texture. For example, neighbours right and top only give index 5.
			if(right && left && bottom || right && left && top || right && top && bottom || left && top && bottom)
				texture = tex_soil[9];
			else
				if(right)
					if(top)
						texture = tex_soil[5];
					else if(bottom)
						texture = tex_soil[6];
					else if(left)
						texture = tex_soil[9];
					else
						texture = tex_soil[1];
				else if(left)
					if(top)
						texture = tex_soil[7];
					else if(bottom)
						texture = tex_soil[8];
					else
						texture = tex_soil[2];
				else if(top)
				{
					texture = tex_soil[3];
					if(bottom)
						texture = tex_soil[9];
				}
				else if(bottom)
					texture = tex_soil[4];
				else
					texture = tex_soil[0];
		}

		@Override
		void update()
		{
		}

		@Override
		void render()
		{
			batch.draw(texture,raster.x*tileSize,raster.y*tileSize);
			batch.setColor(Color.WHITE);
		}

		@Override
		void dispose()
		{
			super.dispose();
			// This works because the tile's raster is equal to its map key. Its neighbours then
			// recompute their textures.
			tiles.remove(raster);
			updateSoilTextures();
		}
	}

	void updateSoilTextures()
	{
		for(Map.Entry<Vector2,Tile> entry : tiles.entrySet())
		{
			Tile tile = entry.getValue();
			// The exact class match skips any subclass of Soil.
			if(tile != null && tile.getClass()==Soil.class)
			{
				((Soil)tile).updateTexture();
			}
		}
	}

	void spreadSoil()
	{
		int count = 20;

		for(int i = 0;i<count;i++)
		{
			// The column is random, and y climbs from 0 to the first free cell, so soil stacks
			// upward. rnd serves as both the key and the tile's raster.
			Vector2 rnd = new Vector2((int)(Math.random()*rasterSize.x),0);
			while(tiles.get(rnd)!=null)
				rnd.y++;
			tiles.put(rnd,new Soil(rnd));
		}
		updateSoilTextures();
	}

	void createFloor()
	{
		for(int i = 0;i<rasterSize.x;i++)
			if(tiles.get(new Vector2(i,0))==null)
				tiles.put(new Vector2(i,0),new Soil(new Vector2(i,0)));
		updateSoilTextures();
	}



	@Override
	public void dispose ()
	{
		batch.dispose();
		// Frees all ten soil textures. The player's sprite uses tex_soil[0] too.
		for(Texture t : tex_soil)
			t.dispose();
	}

	// outside the left, right and bottom edges counts as solid
	boolean isSolid(float x,float y)
	{
		// Areas past the left, right and bottom edges are solid, but the area above the top is
		// open. For example, (30,5) maps to cell (2,0).
		if(x>newWidth||x<0||y<0||tiles.get(new Vector2((int)(x/tileSize),(int)(y/tileSize)))!=null)
			return true;
		else
			return false;

	}
}
