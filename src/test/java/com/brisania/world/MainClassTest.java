/*
 * Runs MainClass headless under JUnit, with mocked libGDX graphics, application and input, so that
 * tests can drive it frame by frame. Keyboard state comes from two sets, held keys and keys just
 * pressed, which the helpers fill around calls to render. Each test builds tiles in game.tiles,
 * keyed by grid Vector2. It then checks player positions, tile counts and soil textures against
 * the 12-unit tile size these assertions imply.
 */
package com.brisania.world;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxNativesLoader;
import org.junit.Before;
import org.junit.Test;
import org.mockito.stubbing.Answer;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Set;

public class MainClassTest
{
	MainClass game;
	Set<Integer> held = new HashSet<>();
	Set<Integer> just = new HashSet<>();

	@Before
	public void setUp()
	{
		GdxNativesLoader.load();
		Gdx.files = new HeadlessFiles();
		Gdx.app = mock(Application.class);
		Gdx.graphics = mock(Graphics.class);
		GL20 gl = mock(GL20.class);
		// Nonzero handles, together with the status answer below, make any shader compiled under
		// the mock report a successful compile and link.
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		Answer<Void> status = a ->
		{
			int p = a.getArgument(1);
			((IntBuffer)a.getArgument(2)).put(0,p==GL20.GL_COMPILE_STATUS||p==GL20.GL_LINK_STATUS?1:0);
			return null;
		};
		doAnswer(status).when(gl).glGetShaderiv(anyInt(),anyInt(),any());
		doAnswer(status).when(gl).glGetProgramiv(anyInt(),anyInt(),any());
		Gdx.gl = Gdx.gl20 = gl;
		Input input = mock(Input.class);
		// Key queries read the two sets on each call, so editing them between frames changes what
		// the game sees.
		when(input.isKeyPressed(anyInt())).thenAnswer(a -> held.contains(a.getArgument(0)));
		when(input.isKeyJustPressed(anyInt())).thenAnswer(a -> just.contains(a.getArgument(0)));
		Gdx.input = input;
		game = new MainClass();
		game.create();
	}

	void frames(int n)
	{
		for(int i = 0;i<n;i++)
			game.render();
	}

	void press(int key)
	{
		// A press lasts exactly one frame and is cleared before the next, matching
		// isKeyJustPressed.
		just.add(key);
		frames(1);
		just.clear();
	}

	void hold(int key,int n)
	{
		held.add(key);
		frames(n);
		held.clear();
	}

	void put(int x,int y)
	{
		// Lookups rely on Vector2 comparing by value, since the key and the soil position are
		// separate instances.
		game.tiles.put(new Vector2(x,y),game.new Soil(new Vector2(x,y)));
	}

	// floor and one soil at (10,1), the player standing at the middle of the floor
	void flatWorld()
	{
		game.tiles.clear();
		game.createFloor();
		put(10,1);
		// The player's y of 12 sits on top of floor row 0.
		game.player.position.set(90,12);
	}

	MainClass.Soil soil(int x,int y)
	{
		return (MainClass.Soil)game.tiles.get(new Vector2(x,y));
	}

	void assertColumns()
	{
		for(Vector2 key : game.tiles.keySet())
			assertTrue(key.y==0||game.tiles.get(new Vector2(key.x,key.y-1))!=null);
	}

	@Test
	public void startSpreadsColumnsAndPlayerLandsOnThem()
	{
		assertColumns();
		frames(60);
		int h = 0;
		while(game.tiles.get(new Vector2(7,h))!=null)
			h++;
		// The player rests on column 7; for example, four stacked tiles put its feet at 48.
		assertEquals(h*12,game.player.position.y,.1f);
	}

	@Test
	public void floorFillsBottomRowLeftEmptyBySpread()
	{
		game.tiles.clear();
		game.spreadSoil();
		int empty = 0;
		for(int i = 0;i<15;i++)
			if(soil(i,0)==null)
				empty++;
		game.createFloor();
		// Twenty spread tiles plus one floor tile per bottom cell left empty; for example, 3 empty
		// cells gives 23.
		assertEquals(20+empty,game.tiles.size());
		for(int i = 1;i<14;i++)
			assertSame(game.tex_soil[9],soil(i,0).texture);
		assertSame(game.tex_soil[soil(0,1)==null?1:5],soil(0,0).texture);
		assertSame(game.tex_soil[soil(14,1)==null?2:7],soil(14,0).texture);
	}

	@Test
	public void walkStopsAtSoilAndEdges()
	{
		flatWorld();
		hold(Keys.D,60);
		// The soil at column 10 starts at x 120, so the player's right edge stops there.
		assertEquals(120-game.player.boxSize.x/2,game.player.position.x,.1f);
		hold(Keys.A,120);
		assertEquals(game.player.boxSize.x/2,game.player.position.x,.1f);
		game.tiles.remove(new Vector2(10,1));
		hold(Keys.D,120);
		// With the soil gone, walking continues until the right edge at 180.
		assertEquals(180-game.player.boxSize.x/2,game.player.position.x,.1f);
	}

	@Test
	public void jumpTwiceInAirThenOnlyAfterLanding()
	{
		flatWorld();
		float y = game.player.position.y;
		press(Keys.W);
		assertEquals(y+9,game.player.position.y,0);
		frames(10);
		y = game.player.position.y;
		press(Keys.W);
		assertEquals(y+9,game.player.position.y,0);
		frames(10);
		y = game.player.position.y;
		press(Keys.W);
		// A third jump in the air gives no lift, so the player keeps falling.
		assertTrue(game.player.position.y<y);
		frames(60);
		y = game.player.position.y;
		press(Keys.W);
		assertEquals(y+9,game.player.position.y,0);
	}

	@Test
	public void spaceDigsTileRightOfPlayer()
	{
		flatWorld();
		hold(Keys.D,60);
		int n = game.tiles.size();
		press(Keys.SPACE);
		assertNull(soil(10,1));
		press(Keys.SPACE);
		// The second dig finds nothing more to remove, so exactly one tile is gone.
		assertEquals(n-1,game.tiles.size());
	}

	@Test
	public void rSpreadsMoreSoilAndDropsPlayerFromTop()
	{
		int n = game.tiles.size();
		press(Keys.R);
		assertEquals(n+20,game.tiles.size());
		assertColumns();
		// R resets the player to (90,320) before gravity runs.
		assertEquals(new Vector2(90,320),game.player.position);
		frames(1);
		assertTrue(game.player.position.y<320);
	}

	@Test
	public void textureMatchesNeighboursAndRepaintsOnRemoval()
	{
		// digits are the expected tex_soil index, top row at y = 14
		String[] map = {
			"0.4.698.12.....",
			"..9.999........",
			"..3.597.192.4..",
			"............3..",
		};
		game.tiles.clear();
		for(int r = 0;r<map.length;r++)
			for(int x = 0;x<15;x++)
				if(map[r].charAt(x)!='.')
					put(x,14-r);
		game.updateSoilTextures();
		for(int r = 0;r<map.length;r++)
			for(int x = 0;x<15;x++)
				if(map[r].charAt(x)!='.')
					assertSame(game.tex_soil[map[r].charAt(x)-'0'],soil(x,14-r).texture);
		soil(9,14).dispose();
		// Disposing a tile makes its left neighbour pick a new texture at once.
		assertSame(game.tex_soil[0],soil(8,14).texture);
	}
}
