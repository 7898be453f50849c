/**
 * Bouncing ball that moves diagonally. Type 1 travels through free cells (0); any other type
 * travels through filled cells (1).
 */
final class Ball {
   private final GameCanvas game;
   int x;
   int y;
   int dx;
   int dy;
   int type;



   public Ball(GameCanvas game, int type) {
      this.game = game;
      int cellType;

      this.type = type;

      // Type 1 lives on free cells; every other type lives on filled cells.
      if (this.type == 1) cellType = 0;
      else cellType = 1;

      // ищем клетку, у которой она сама и все диагональные соседи нужного типа
      do {
         // Keeps x in 1..gridWidth-2, so x-1 and x+1 stay inside the array. With width 50: the
         // remainder is -47..47, abs gives 0..47, and +1 gives 1..48.
         x = Math.abs(GameCanvas.state(game).random.nextInt() % (GameCanvas.state(game).gridWidth - 2)) + 1;
         y = Math.abs(GameCanvas.state(game).random.nextInt() % (GameCanvas.state(game).gridHeight - 2)) + 1;
      } while (
         GameCanvas.state(game).grid[x][y] != cellType ||
         GameCanvas.state(game).grid[x + 1][y + 1] != cellType ||
         GameCanvas.state(game).grid[x - 1][y + 1] != cellType ||
         GameCanvas.state(game).grid[x + 1][y - 1] != cellType ||
         GameCanvas.state(game).grid[x - 1][y - 1] != cellType
         );

      // Each of dx and dy is -1 or +1, so the ball always moves diagonally.
      dx = (Math.abs(GameCanvas.state(game).random.nextInt() % 2)) * 2 - 1;
      dy = (Math.abs(GameCanvas.state(game).random.nextInt() % 2)) * 2 - 1;
   }


   public final void move() {

      boolean bounced;

      int cellType;

      // 0 - свободная клетка, 1 - заполненная, 2 - хвост курсора (резерв)
      if (type == 1) cellType = 0;
      else cellType = 1;

      // The ball steps only when its diagonal target is passable.
      if ((GameCanvas.state(game).grid[x + dx][y + dy] == cellType) ||
          (GameCanvas.state(game).grid[x + dx][y + dy] == 2 && type == 1)) {
         x += dx;
         y += dy;
      }


      //Если упали на мяч игрока, то слетают все куски резервирования
      if (x == GameCanvas.state(game).playerX && y == GameCanvas.state(game).playerY) {

         if(GameCanvas.state(game).vibraOn) game.vibrate();
         game.clearKeys();


         // Trail cells are cleared only in the band 4..size-5 on each axis.
         for (int i = 4; i < GameCanvas.state(game).gridWidth - 4; i++) {
            for (int j = 4; j < GameCanvas.state(game).gridHeight - 4; j++) {
               if (GameCanvas.state(game).grid[i][j] == 2) GameCanvas.state(game).grid[i][j] = 0;
            }
         }

         game.loseLife();
         game.drawBoard();

         game.stoppedAtEdge = true;
      }


      //наткнулись на хвост бегающего курсора
      if ((type == 1) && (GameCanvas.state(game).grid[x][y] == 2)) {

         if(GameCanvas.state(game).vibraOn) game.vibrate();
         game.clearKeys();

         //сначала восстанавливаем позицию
         x -= dx;
         y -= dy;

         for (int i = 4; i < GameCanvas.state(game).gridWidth - 4; i++) {
            for (int j = 4; j < GameCanvas.state(game).gridHeight - 4; j++) {
               if (GameCanvas.state(game).grid[i][j] == 2) GameCanvas.state(game).grid[i][j] = 0;
            }
         }

         game.loseLife();
         game.drawBoard();

         game.stoppedAtEdge = true;
      }

      bounced = false;

      //проверка двигающегося сейчас мяча на преодоление границ поля

      if (x == 0 || x == GameCanvas.state(game).gridWidth - 1) {
         dx = -dx;
         bounced = true;
      }
      if (y == 0 || y == GameCanvas.state(game).gridHeight - 1) {
         dy = -dy;
         bounced = true;
      }

      if (!bounced) { //нет пересечения с границей

         if (GameCanvas.state(game).grid[x + dx][y + dy] == cellType ||
             GameCanvas.state(game).grid[x + dx][y + dy] == 2) {
            //расслабились,путь свободен

            if (type == 2 && GameCanvas.state(game).grid[x + dx][y + dy] == 2) {
               dx = -dx;
               dy = -dy;
            }

         }
         else {

            //обе боковые клетки одинаковы - разворот назад по диагонали
            if (GameCanvas.state(game).grid[x + dx][y] == GameCanvas.state(game).grid[x][y + dy]) {
               dx = -dx;
               dy = -dy;
               bounced = true;
            }

            //отбиваем мяч
            if (!bounced) {

               //клетки по обе стороны от диагонального шага заняты, а клетка со встречным dy свободна
               if (GameCanvas.state(game).grid[x + dx - 1][y + dy] != cellType && GameCanvas.state(game).grid[x + dx + 1][y + dy] != cellType
                   && GameCanvas.state(game).grid[x + dx][y - dy] == cellType) {
                  dy = -dy;
                  bounced = true;
               }

               if (!bounced && GameCanvas.state(game).grid[x + dx][y + dy - 1] != cellType && GameCanvas.state(game).grid[x + dx][y + dy + 1] != cellType
                   && GameCanvas.state(game).grid[x - dx][y + dy] == cellType) {
                  dx = -dx;
                  bounced = true;
               }

               if (!bounced && GameCanvas.state(game).grid[x + dx + dx][y + dy] != cellType && GameCanvas.state(game).grid[x - dx][y + dy] == cellType) {
                  dx = -dx;
                  bounced = true;
               }

               if (!bounced && GameCanvas.state(game).grid[x + dx][y + dy + dy] != cellType && GameCanvas.state(game).grid[x + dx][y - dy] == cellType) {
                  dy = -dy;
                  bounced = true;
               }

               // Fallback order: flip dx if the horizontal neighbour is blocked, otherwise flip dy
               // if the vertical one is, otherwise reverse both.
               if (!bounced) { // отражение по одной из осей или разворот назад
                  if (GameCanvas.state(game).grid[x + dx][y] != cellType) {
                     dx = -dx;
                     bounced = true;
                  }
                  if (!bounced) if (GameCanvas.state(game).grid[x][y + dy] != cellType) {
                     dy = -dy;
                     bounced = true;
                  }

                  if (!bounced) {
                     dx = -dx;
                     dy = -dy;
                  }

               }
            }

         }

      }

   }


}
