package app.game;

/**
 * Grid path finder (A*): a width x height grid, row-major, whose cells holding the open value can
 * be walked; a step goes to one of the 4 (or 8) neighbours at the straight (or diagonal) cost.
 */
final class Camera
{
	// Up, down, left, right (the headings of findPath), then the diagonals.
	private static final int[] DX = {0, 0, -1, 1, -1, 1, -1, 1};
	private static final int[] DY = {-1, 1, 0, 0, -1, -1, 1, 1};

	private int width;
	private int height;
	private byte[] grid;
	private int straightCost;
	private int diagonalCost;
	private int openValue;
	private int directions;
	// Per cell: best cost so far (-1 not reached), the cell it was reached from, and done.
	private int[] costs;
	private int[] parents;
	private boolean[] closed;
	private int[] open;
	// Cells of the last path, the target first and the first step last.
	private int[] path;
	private int length;

	void setup(int width, int height, byte[] grid, int straightCost, int diagonalCost, int openValue, int directions)
	{
		this.width = width;
		this.height = height;
		this.grid = grid;
		this.straightCost = straightCost;
		this.diagonalCost = diagonalCost;
		this.openValue = openValue;
		this.directions = directions;
		int cells = width * height;
		costs = new int[cells];
		parents = new int[cells];
		closed = new boolean[cells];
		open = new int[cells];
		path = new int[cells];
		length = 0;
	}

	private int estimate(int cell, int target)
	{
		int dx = Math.abs(cell % width - target % width);
		int dy = Math.abs(cell / width - target / width);
		if (directions == 8) {
			return diagonalCost * Math.min(dx, dy) + straightCost * Math.abs(dx - dy);
		}
		return straightCost * (dx + dy);
	}

	/**
	 * Finds the cheapest path from (x, y) to (targetX, targetY); the neighbours are tried from the
	 * heading (0 up, 1 down, 2 left, 3 right) on. The start is not part of the path; no path
	 * leaves pathLength 0.
	 */
	void findPath(int x, int y, int heading, int targetX, int targetY)
	{
		length = 0;
		int start = x + y * width;
		int target = targetX + targetY * width;
		if (x < 0 || x >= width || y < 0 || y >= height || targetX < 0 || targetX >= width || targetY < 0 || targetY >= height) {
			return;
		}
		for (int i = 0; i < costs.length; ++i) {
			costs[i] = -1;
			closed[i] = false;
		}
		costs[start] = 0;
		parents[start] = -1;
		open[0] = start;
		int openCount = 1;
		while (openCount > 0) {
			int best = 0;
			int bestScore = Integer.MAX_VALUE;
			for (int i = 0; i < openCount; ++i) {
				int score = costs[open[i]] + estimate(open[i], target);
				if (score < bestScore) {
					bestScore = score;
					best = i;
				}
			}
			int cell = open[best];
			open[best] = open[--openCount];
			if (cell == target) {
				for (; cell != start; cell = parents[cell]) {
					path[length++] = cell;
				}
				return;
			}
			closed[cell] = true;
			int cx = cell % width;
			int cy = cell / width;
			for (int i = 0; i < directions; ++i) {
				int d = i < 4 ? (heading + i) & 3 : i;
				int nx = cx + DX[d];
				int ny = cy + DY[d];
				if (nx < 0 || nx >= width || ny < 0 || ny >= height) {
					continue;
				}
				int next = nx + ny * width;
				if (closed[next] || grid[next] != openValue) {
					continue;
				}
				int cost = costs[cell] + (d < 4 ? straightCost : diagonalCost);
				if (costs[next] == -1) {
					open[openCount++] = next;
				} else if (cost >= costs[next]) {
					continue;
				}
				costs[next] = cost;
				parents[next] = cell;
			}
		}
	}

	int pathLength()
	{
		return length;
	}

	/** Column of path step i; step 0 is the target. */
	int stepX(int i)
	{
		return path[i] % width;
	}

	int stepY(int i)
	{
		return path[i] / width;
	}

	/**
	 * Drops the search arrays, and the grid too unless keepGrid.
	 */
	void release(boolean keepGrid)
	{
		costs = null;
		parents = null;
		closed = null;
		open = null;
		path = null;
		length = 0;
		if (!keepGrid) {
			grid = null;
		}
	}
}
